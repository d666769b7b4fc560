package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotReadVideoException;

/**
 * Reads the audio header of an MPEG-4 container.
 */
public class Mp4AudioFileReader {
    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.mp4.atom");

    /**
     * Checks whether a trak is a video track by looking for a vmhd atom
     * below its mdia, mdhd and minf atoms.
     *
     * @param atom    the ftyp atom of the file
     * @param trak    the header of the trak
     * @param sublist the buffer positioned inside the trak
     * @return true if a vmhd atom was found
     */
    public final boolean isVideoTrack(
            Mp4Atom atom,
            Mp4BoxHeader trak,
            ByteBuffer sublist
    ) {
        //get mdia
        Mp4BoxHeader firstAtom = Mp4BoxHeader.findInBuffer(
                sublist,
                Mp4AtomType.MDIA.getIdentifier());
        if (firstAtom == null) {
            return false;
        }

        //Get the mdhd
        firstAtom = Mp4BoxHeader.findInBuffer(
                sublist,
                Mp4AtomType.MDHD.getIdentifier());
        if (firstAtom == null) {
            return false;
        }
        ((Buffer) sublist).position(
                sublist.position() + firstAtom.getDataLength()
        );

        //get the minf
        firstAtom = Mp4BoxHeader.findInBuffer(
                sublist,
                Mp4AtomType.MINF.getIdentifier());
        if (firstAtom == null) {
            return false;
        }

        //Check for vmhd
        firstAtom = Mp4BoxHeader.findInBuffer(
                sublist,
                Mp4AtomType.VMHD.getIdentifier());
        if (firstAtom != null) {
            return true;
        }
        return false;
    }

    private static ByteBuffer allocateBoxData(FileChannel fc, Mp4BoxHeader header, String message)
            throws IOException, CannotReadException {
        long dataLength = (long) header.getLength() - 8;
        if (dataLength < 0 || dataLength > fc.size() - fc.position()) {
            throw new CannotReadException(message);
        }
        return ByteBuffer.allocate((int) dataLength);
    }

    public AudioHeader read(RandomAccessFile raf) throws IOException, CannotReadException {
        FileChannel fc = raf.getChannel();
        Mp4AudioHeader audioHeader = new Mp4AudioHeader();

        Mp4BoxHeader boxHeader = Mp4BoxHeader.findInChannel(
                fc,
                Mp4AtomType.FTYP.getIdentifier()
        );

        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_CONTAINER.getMessage());
        }

        //Load data into a buffer, without the 8 byte box header
        ByteBuffer ftypBuffer = allocateBoxData(fc, boxHeader,
                ErrorMessage.MP4_FILE_NOT_CONTAINER.getMessage());
        fc.read(ftypBuffer);
        ((Buffer) ftypBuffer).rewind();
        Mp4Atom ftypAtom = new Mp4Atom(boxHeader, ftypBuffer);
        ftypAtom.parse();
        audioHeader.setBrand(ftypAtom.getBrand());

        boxHeader = Mp4BoxHeader.findInChannel(
                fc,
                Mp4AtomType.MOOV.getIdentifier()
        );

        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }

        //Load data into a buffer, without the 8 byte box header
        ByteBuffer moovBuffer = allocateBoxData(fc, boxHeader,
                ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        moovBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fc.read(moovBuffer);
        ((Buffer) moovBuffer).rewind();

        //mvhd (Movie Header) expected under moov
        boxHeader = Mp4BoxHeader.findInBuffer(
                moovBuffer,
                Mp4AtomType.MVHD.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }
        //All further atoms are searched in this slice
        ByteBuffer mvhd = moovBuffer.slice();
        MovieHeaderAtom mvhdAtom = new MovieHeaderAtom(boxHeader, mvhd);
        audioHeader.setMovieInfo(mvhdAtom.getInfo());

        //Move over mvhd - Absolute locations of the atoms below not used
        ((Buffer) mvhd).position(mvhd.position() + boxHeader.getDataLength());

        //trak (Track Box)
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.TRAK.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }

        //Position after the first trak, from which further traks are searched
        int trackLen = mvhd.position() + boxHeader.getDataLength();

        //mdia
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.MDIA.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }

        //mdhd
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.MDHD.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }
        ByteBuffer mdhd = mvhd.slice();
        MediaHeaderAtom mdhdAtom = new MediaHeaderAtom(boxHeader, mdhd);
        audioHeader.setMediaInfo(mdhdAtom.getInfo());

        //Move over mdhd - Absolute locations of the atoms below not used
        ((Buffer) mvhd).position(mvhd.position() + boxHeader.getDataLength());

        //minf
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.MINF.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }

        //We use this to store any position in the buffer we want to backtrack to later
        int post_minf_header = mvhd.position();

        //smhd
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.SMHD.getIdentifier());
        if (boxHeader == null) {
            ((Buffer) mvhd).position(post_minf_header);

            //Check there is a vmhd atom instead to show it a video file
            boxHeader = Mp4BoxHeader.findInBuffer(
                    mvhd,
                    Mp4AtomType.VMHD.getIdentifier());
            if (boxHeader != null) {
                throw new CannotReadVideoException(ErrorMessage.MP4_FILE_IS_VIDEO
                        .getMessage());
            } else {
                throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
            }
        }

        //Move over smhd - Absolute locations of the atoms below not used
        ((Buffer) mvhd).position(mvhd.position() + boxHeader.getDataLength());

        //stbl
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.STBL.getIdentifier());
        if (boxHeader == null) {
            throw new CannotReadException(ErrorMessage.MP4_FILE_NOT_AUDIO.getMessage());
        }

        //We use this to store any position in the buffer we want to backtrack to later
        int postStblHeader = mvhd.position();

        //Sample description box
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.STSD.getIdentifier());
        if (boxHeader != null) {
            SampleDescriptionAtom stsdAtom =
                    new SampleDescriptionAtom(boxHeader, mvhd);
            stsdAtom.parse();

            //We use this to store any position in the buffer we want to backtrack to later
            int postStsdDataHeader = mvhd.position();

            //Check for mp4a and get info
            boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.MP4A.getIdentifier());
            if (boxHeader != null) {
                //These are the contents
                ByteBuffer mp4aContents = mvhd.slice();

                AudioSampleEntryAtom audioStsdAtom =
                        new AudioSampleEntryAtom(boxHeader, mp4aContents);
                audioStsdAtom.parse();

                //ES Descriptor
                boxHeader = Mp4BoxHeader.findInBuffer(
                    mp4aContents,
                    Mp4AtomType.ESDS.getIdentifier()
                );
                if (boxHeader != null) {
                    EsdsAtom esdsAtom = new EsdsAtom(boxHeader, mp4aContents.slice());
                    audioHeader.setBitRate(esdsAtom.getBitrate() / 1000);
                    audioHeader.setChannels(esdsAtom.getChannels());
                    audioHeader.setSampleRate(esdsAtom.getSampleRate());
                    audioHeader.setVariableBitRate(esdsAtom.getVariableBitRate());
                    audioHeader.setEncodingType(AudioCodec.AAC.getIdentifier());
                }
            } else {

                //Restore position and check for DRMS
                ((Buffer) mvhd).position(postStsdDataHeader);
                boxHeader = Mp4BoxHeader.findInBuffer(
                        mvhd,
                        Mp4AtomType.DRMS.getIdentifier());

                if (boxHeader != null) {
                    //These are the contents
                    DrmSampleEntryAtom drmAtom =
                            new DrmSampleEntryAtom(boxHeader, mvhd);
                    drmAtom.parse();

                    //ES Descriptor
                    boxHeader = Mp4BoxHeader.findInBuffer(
                            mvhd,
                            Mp4AtomType.ESDS.getIdentifier()
                    );
                    if (boxHeader != null) {
                        EsdsAtom esdsAtom = new EsdsAtom(boxHeader, mvhd.slice());
                        audioHeader.setBitRate(esdsAtom.getBitrate() / 1000);
                        audioHeader.setChannels(esdsAtom.getChannels());
                        audioHeader.setSampleRate(esdsAtom.getSampleRate());
                        audioHeader.setVariableBitRate(esdsAtom.getVariableBitRate());
                        audioHeader.setEncodingType(AudioCodec.DRM_AAC.getIdentifier());
                    }
                } else {

                    //Restore position and check for ALAC
                    ((Buffer) mvhd).position(postStsdDataHeader);
                    boxHeader = Mp4BoxHeader.findInBuffer(
                            mvhd,
                            Mp4AtomType.ALAC.getIdentifier());
                    if (boxHeader != null) {
                        //We are now at the start of the outer alac atom
                        AlacAtom alacAtom = new AlacAtom(boxHeader, mvhd);
                        alacAtom.parse();

                        //So move to the contents within the main atom
                        boxHeader = Mp4BoxHeader.findInBuffer(
                                mvhd,
                                Mp4AtomType.ALAC.getIdentifier());

                        if (boxHeader != null) {
                            //The inner alac atom holds the codec info
                            AlacAtom alacInfoAtom = new AlacAtom(boxHeader, mvhd);
                            alacInfoAtom.parse();
                            audioHeader.setEncodingType(AudioCodec.APPLE_LOSSLESS.getIdentifier());
                            //Then we have the number of channels
                            audioHeader.setChannels(alacInfoAtom.getChannels());
                            //Then we have the bitrate in the alac format
                            audioHeader.setBitRate(alacInfoAtom.getBitRate() / 1000 );
                            audioHeader.setBitsPerSample(alacInfoAtom.getBitsPerSample());
                        }
                    }
                }
            }
        }

        //Restore position (stsd may not contain mp4a, for example is possible video
        //may just contain other data
        ((Buffer) mvhd).position(postStblHeader);

        //stco - chunk offset
        boxHeader = Mp4BoxHeader.findInBuffer(
                mvhd,
                Mp4AtomType.STCO.getIdentifier());
        if (boxHeader != null) {
            ChunkOffsetAtom stcoAtom = new ChunkOffsetAtom(boxHeader, mvhd);
            audioHeader.setOffset(stcoAtom.getOffset());
            audioHeader.setFileSize(fc.size());
            audioHeader.setAudioDataLength(fc.size() - stcoAtom.getOffset());
        }

        //Make sure channels, bitrate, bits per sample and encoding are set to something
        if (audioHeader.getChannels() == -1) {
            audioHeader.setChannels(2);
        }
        if (audioHeader.getBitRate() == -1) {
            audioHeader.setBitRate(128);
        }
        if (audioHeader.getBitsPerSample() == -1) {
            audioHeader.setBitsPerSample(16);
        }
        if (audioHeader.getEncodingType().equals("")) {
            audioHeader.setEncodingType(AudioCodec.AAC.getIdentifier());
        }

        logger.config(audioHeader.toString());

        //Prepare to read next trak if present
        ((Buffer) mvhd).position(trackLen);

        //Search for any more trak, we don't actually load atom just check we can find the header
        while (mvhd.hasRemaining())
        {
            boxHeader = Mp4BoxHeader.findInBuffer(
                    mvhd,
                    Mp4AtomType.TRAK.getIdentifier());
            if (boxHeader != null)
            {
                //A further video trak makes this a video file
                if(isVideoTrack(ftypAtom, boxHeader, mvhd))
                {
                    throw new CannotReadVideoException(ErrorMessage.MP4_FILE_IS_VIDEO.getMessage());
                }
            }
            else
            {
                //No more atoms
                break;
            }
        }

        new Mp4TagReader(raf, false);

        return audioHeader;
    }
}
