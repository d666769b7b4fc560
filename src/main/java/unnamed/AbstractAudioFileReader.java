package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.NoReadPermissionsException;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.logging.ErrorMessage;
import org.jaudiotagger.tag.Tag;

/**
 * Provides audio file reading capabilities.
 */
public abstract class AbstractAudioFileReader extends AudioFileReader {
    @Override
    public GenericAudioHeader getEncodingInfo(RandomAccessFile raf) {
        throw new UnsupportedOperationException("Old method not used in version 2");
    }

    @Override
    public Tag getTag(RandomAccessFile raf) {
        throw new UnsupportedOperationException("Old method not used in version 2");
    }

    @Override
    public AudioFile read(File path) throws IOException,
        CannotReadException {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(ErrorMessage.GENERAL_READ.getMsg(path.getPath()));
        }

        if (!path.canRead()) {
            throw new NoReadPermissionsException(
                ErrorMessage.GENERAL_READ_FAILED_DO_NOT_HAVE_PERMISSION_TO_READ_FILE
                    .getMsg(path.getPath()));
        }

        if (path.length() <= 100) {
            throw new CannotReadException(
                ErrorMessage.GENERAL_READ_FAILED_FILE_TOO_SMALL.getMsg(path.getPath()));
        }

        GenericAudioHeader header = readHeader(path);
        Tag tag = readTag(path);
        return new AudioFile(path, header, tag);
    }

    /**
     * Read header information.
     *
     * @param path the file to process
     * @return the header
     * @throws IOException if the file cannot be read
     */
    public abstract GenericAudioHeader readHeader(File path) throws IOException,
        CannotReadException;

    /**
     * Read metadata tag present in this file.
     *
     * @param path the file to process
     * @return the tag
     * @throws IOException if the file cannot be read
     */
    public abstract Tag readTag(File path) throws IOException,
        CannotReadException;
}
