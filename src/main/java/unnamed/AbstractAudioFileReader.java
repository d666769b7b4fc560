package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.NoReadPermissionsException;

/**
 * Provides audio file reading capabilities.
 */
public abstract class AbstractAudioFileReader extends BaseAudioFileReader {
    @Override
    public AudioHeader readLegacyHeader(RandomAccessFile raf) {
        throw new UnsupportedOperationException("Old method not used in version 2");
    }

    @Override
    public AudioTag readLegacyTag(RandomAccessFile raf) {
        throw new UnsupportedOperationException("Old method not used in version 2");
    }

    @Override
    public AudioFile read(File path) throws IOException,
        CannotReadException {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(ErrorMessage.GENERAL_READ.getMessage(path.getPath()));
        }

        if (!path.canRead()) {
            throw new NoReadPermissionsException(
                ErrorMessage.GENERAL_READ_FAILED_DO_NOT_HAVE_PERMISSION_TO_READ_FILE
                    .getMessage(path.getPath()));
        }

        if (path.length() <= 100) {
            throw new CannotReadException(
                ErrorMessage.GENERAL_READ_FAILED_FILE_TOO_SMALL.getMessage(path.getPath()));
        }

        AudioHeader header = readHeader(path);
        AudioTag tag = readTag(path);
        return new AudioFile(path, header, tag);
    }

    /**
     * Read header information.
     *
     * @param path the file to process
     * @return the header
     * @throws IOException if the file cannot be read
     */
    public abstract AudioHeader readHeader(File path) throws IOException,
        CannotReadException;

    /**
     * Read metadata tag present in this file.
     *
     * @param path the file to process
     * @return the tag
     * @throws IOException if the file cannot be read
     */
    public abstract AudioTag readTag(File path) throws IOException,
        CannotReadException;
}
