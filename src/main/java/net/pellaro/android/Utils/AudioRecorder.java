package net.pellaro.android.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.pellaro.android.Models.ModelSettings;

/**
 * Records either uncompressed PCM into a WAV file through AudioRecord, or AMR-NB into a 3GP file
 * through MediaRecorder. The lifecycle is INITIALIZING, then READY after prepare(), then RECORDING
 * after start(), then STOPPED after stop(). Any failure sets ERROR, and recording again then needs
 * a new instance.
 */
public class AudioRecorder
{
  
  /**
   * Values for the isWAV constructor argument.
   */
  public static final boolean AMR = false;
  public static final boolean WAV = true;
  
  public enum Phase {
    INITIALIZING,
    READY,
    RECORDING,
    ERROR,
    STOPPED}
  
  private static final int WAV_INTERVAL = 120; // Interval in milliseconds between buffer reads
  private short bitsPerSample; // Number of bits in the samples (16 bits)
  private short channels; // Number of channels (1 = mono, 2 = stereo)
  private int rate; // Samples per seconds (sampling frequency)
  private int source; // Audio source (microphone)
  private int framePeriod; // Interval in (number of samples) when the frame listener is called
  private byte[] buffer; // Buffer used in the reads
  private int bufferSize; // Buffer size in bytes
  private AudioRecord audioRecord;
  private MediaRecorder mediaRecord;
  private String path;
  private Phase phase;
  private RandomAccessFile writer; // A reference to the file used in storing the sample
  private int format;
  private boolean recordDirectly = false; // If true then the recorder records directly to the file, never uses the listener
  private int payloadSize; // Number of bytes of sound data accumulated
  private boolean isWav;

  /**
   * The constructor never throws. Failures only set phase to ERROR, so callers must check
   * getPhase() before going on.
   */
  public AudioRecorder(boolean isWAV, int audioSource, int sampleRate, int channelConfig, int audioFormat, boolean recordDirectly) {
    this.recordDirectly = recordDirectly;
    try {
      this.isWav = isWAV;
      if (isWAV) {
        
        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) bitsPerSample = 16;
        else bitsPerSample = 8;
        
        if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) channels = 1;
        else channels = 2;
        
        source = audioSource;
        rate = sampleRate;
        format = audioFormat;
        
        // This is the minimum number of samples to load from the microphone to the buffer
        framePeriod = sampleRate * WAV_INTERVAL / 1000;
        
        // The buffer holds two frame periods. For example, 44100 Hz gives 5292 samples per 120 ms.
        // At 16-bit mono that is 5292 * 2 * 16 * 1 / 8 = 21168 bytes.
        bufferSize = framePeriod * 2 * bitsPerSample * channels / 8;
        
        // If the buffer is smaller than the minimum size required byt the AudioRecord object then reset it using the latter
        if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
          // When the platform needs a larger buffer, framePeriod is recomputed so the buffer still
          // spans two periods.
          bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        
          // Set the frame period according to the new buffer size.
          framePeriod = bufferSize / (2 * bitsPerSample * channels / 8);
        }
        
        if (bufferSize < 0) {
          String error = "Error. BufferSize: " + bufferSize + " sampleRate: " + sampleRate + " channelConfig: " + channelConfig + " audioFormat: " + audioFormat;
          Log.v("Pellaro Recorder", error);
          throw new Exception(error);
        }
        
        // A failed construction can leave the object uninitialized instead of throwing, hence the
        // getState() check below.
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        
        // With recordDirectly, start() runs its own read loop. Otherwise updateListener writes one
        // buffer per notification period.
        if (! recordDirectly) {
          audioRecord.setRecordPositionUpdateListener(updateListener);
          
          // Set the period for the call back
          if (audioRecord.setPositionNotificationPeriod(framePeriod) == AudioRecord.ERROR_INVALID_OPERATION) throw new Exception("ERROR_INVALID OPERATION. Can't set notification to " + framePeriod);
        }
        
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
          throw new Exception("AudioRecord initialization failed");
        }
      } else {
        mediaRecord = new MediaRecorder();
        mediaRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecord.setOnErrorListener(new MediaRecorder.OnErrorListener() {
          
          @Override
          public void onError(MediaRecorder mr, int what, int extra)
          {
            Log.v("MediaRecord", "Failed - what: "+what+" extra:"+extra);
          }
        });
      }
      // INITIALIZING is reached only if nothing above threw.
      this.path = null;
      this.phase = Phase.INITIALIZING;

    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.v("Pellaro", "Recording error: "+e.getMessage());
      } else {
        Log.v("Pellaro", "Unknown error while initializing recording");
      }
      this.phase = Phase.ERROR;
    }
  }
  
  public Phase getPhase()
  {
    return this.phase;
  }
  
  /**
   * A path is accepted only in INITIALIZING. Later calls are silently ignored.
   */
  public void setOutputFile(String path)
  {
    try {
      if (phase == Phase.INITIALIZING) {
        this.path = path;
        if (!isWav)
          mediaRecord.setOutputFile(path);
      }
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.v("Pellaro", e.getMessage());
      } else {
        Log.v("Pellaro", "Unknown error while setting path");
      }
      this.phase = Phase.ERROR;
    }
  }
  
  /**
   * Prepares the recorder for recording, in case the recorder is not in the INITIALIZING state or the file path was not set
   * the recorder is set to the ERROR state, which makes a reconstruction necessary.
   * In case uncompressed recording is toggled, the header of the wave file is written.
   * In case of an exception, the state is changed to ERROR
   */
  public void prepare()
  {
    try {
      if (phase == Phase.INITIALIZING) {
        if (isWav) {
          // Check if the audio recorder and the output path are ready
          boolean readyRecorder = audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
          boolean readyPath = path == null ? false : true;
          
          if (readyRecorder & readyPath) {
            writer = new RandomAccessFile(path, "rw");
            
            writer.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            // This writes a 44-byte header. The RIFF size at offset 4 and the data size at offset
            // 40 are placeholders that stop() patches. Multi-byte fields pass through reverseBytes
            // because RandomAccessFile writes big-endian while WAV is little-endian. At 44100 Hz
            // 16-bit mono, the byte rate is 88200 and the block align is 2.
            writer.writeBytes("RIFF");
            writer.writeInt(0); // Final file size not known yet, write 0 
            writer.writeBytes("WAVE");
            writer.writeBytes("fmt ");
            writer.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            writer.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            writer.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
            writer.writeInt(Integer.reverseBytes(rate)); // Sample rate
            writer.writeInt(Integer.reverseBytes(rate*bitsPerSample*channels/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
            writer.writeShort(Short.reverseBytes((short)(channels*bitsPerSample/8))); // Block align, NumberOfChannels*BitsPerSample/8
            writer.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
            writer.writeBytes("data");
            writer.writeInt(0); // Data chunk size not known yet, write 0
            // The buffer holds exactly one frame period: 5292 samples * 2 bytes = 10584 bytes,
            // half of bufferSize in the default case.
            buffer = new byte[framePeriod * bitsPerSample / 8 * channels];
            phase = Phase.READY;
          } else {
            Log.v("Pellaro", "prepare() method called on uninitialized recorder");
            phase = Phase.ERROR;
          }
        } else {
          mediaRecord.prepare();
          phase = Phase.READY;
        }
      } else {
        Log.v("Pellaro", "prepare() method called on illegal state");
        // Calling prepare() twice, or after an error, releases the native recorder, so this
        // instance can no longer be used.
        release();
        phase = Phase.ERROR;
      }
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.v("Pellaro", e.getMessage());
      } else {
        Log.v("Pellaro", "Unknown error occured in prepare()");
      }
      phase = Phase.ERROR;
    }
  }
  
  /**
   * Releases the resources associated with this class, and removes the unnecessary files when necessary
   */
  public void release()
  {
    // Releasing while recording goes through stop(), which patches the header and keeps the file.
    // A READY WAV recorder that never recorded has its header-only file deleted.
    if (phase == Phase.RECORDING) {
      stop();
    }
    else {
      if ((phase == Phase.READY) & isWav) {
        try {
          writer.close();
        } catch (IOException e) {
          Log.v("Pellaro", "I/O exception occured while closing output file");
        }
        (new File(path)).delete();
      }
    }
    if (isWav) {
      if (audioRecord != null) {
        if (ModelSettings.debug) Log.v("recording", "Releasing AudioRecorder");
        audioRecord.release();
      }
    } else {
      if (mediaRecord != null)
        mediaRecord.release();
    }
  }
  
  public void start(Context appContext) throws ExceptionLoopsError, Resources.NotFoundException, IOException
  {
    System.gc();
    // Increase thread priority
    try {
      // The priority applies to the calling thread. With recordDirectly, that thread runs the read
      // loop below, and start() does not return until phase leaves RECORDING or a read returns no
      // data.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (SecurityException e) {
    }

    if (phase == Phase.READY) {
      if (isWav) {
        payloadSize = 0;
        // Phase is set before startRecording() so that the RECORDING check in updateListener
        // already passes when the first notification arrives.
        phase = Phase.RECORDING;
        audioRecord.startRecording();
        
        if (recordDirectly) {
          // Starts at 1 so the loop runs at least once. A read returning 0 ends it.
          int numberOfBytesRead = 1;
          while ((phase == Phase.RECORDING) && (numberOfBytesRead > 0)) {
            numberOfBytesRead = audioRecord.read(buffer, 0, buffer.length);
            if (numberOfBytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
              Log.v("Pellaro", "Pellaro had a problem recording: ERROR_INVALID_OPERATION");
              stop();
              return;
            }
            if (numberOfBytesRead == AudioRecord.ERROR_BAD_VALUE) {
              Log.v("Pellaro", "Pellaro had a problem recording: ERROR_BAD_VALUE");
              stop();
              return;
            }
            try {
              writer.write(buffer, 0, numberOfBytesRead);
            } catch (IOException e) {
              e.printStackTrace();
              Log.v("Pellaro", "Pellaro had a problem recording: IOException");
              stop();
            }
            payloadSize += numberOfBytesRead;
          }
        } else {
          // In listener mode this first read is not written to the file. Later periods are
          // appended by updateListener.
          audioRecord.read(buffer, 0, buffer.length);
        }
      } else {
        try {
          mediaRecord.start();
          phase = Phase.RECORDING;
        } catch (Exception e) {
          e.printStackTrace();
          phase = Phase.ERROR;
        }
      }
    } else {
      Log.v("Pellaro", "start() on illegal state");
      phase = Phase.ERROR;
    }
  }
  
  /**
   * Stops the recording. In case of uncompressed recordings, the data sizes are written to the wave header and the file is closed
   */
  public void stop()
  {
    if (phase == Phase.RECORDING) {
      // Leaving RECORDING first stops the read loop and updateListener from writing before the
      // device is stopped and the header is patched.
      phase = Phase.STOPPED;
      
      Util.delay(500);
      
      if (isWav) {
        if (audioRecord != null)
          if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            audioRecord.stop();
      } else {
        if (mediaRecord !=null)
          mediaRecord.stop();
      }
    }
    
    // stop() always ends in STOPPED. Whenever a writer exists it patches the header, even if
    // recording never started.
    phase = Phase.STOPPED;
    
    if (isWav) {
      if (writer != null) {
        try {
          // Set file length
          writer.seek(4); // Write size to RIFF header
          // The RIFF size is the file length minus its first 8 bytes, which is 36 + payload. For
          // example, 88200 bytes of audio gives 88236.
          writer.writeInt(Integer.reverseBytes(36+payloadSize));
          writer.seek(40); // Write size to Subchunk2Size field
          writer.writeInt(Integer.reverseBytes(payloadSize));
          
          writer.close();
        } catch (IOException e) {
          Log.v("Pellaro", "I/O exception occured while closing output file");
          phase = Phase.ERROR;
        }
      }
      
    }
  }
  
  private short getShort(byte argB1, byte argB2)
  {
    return (short)(argB1 | (argB2 << 8));
  }
  
  /**
   * Called every framePeriod samples. It reads at most one buffer and appends it, and does nothing
   * unless phase is RECORDING.
   */
  private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener()
  {
    /**
     * Appends the data to the end of the wave file
     */
    @Override
    public void onPeriodicNotification(AudioRecord recorder)
    {
      if (phase == Phase.RECORDING) {
        int numberOfBytesRead = audioRecord.read(buffer, 0, buffer.length);
        if (numberOfBytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
          Log.v("Pellaro", "Pellaro had a problem recording: ERROR_INVALID_OPERATION");
          stop();
        } else if (numberOfBytesRead == AudioRecord.ERROR_BAD_VALUE) {
          Log.v("Pellaro", "Pellaro had a problem recording: ERROR_BAD_VALUE");
          stop();
        } else {
          try {
            writer.write(buffer, 0, numberOfBytesRead);
            payloadSize += numberOfBytesRead;
            if (ModelSettings.debug)
              Log.v("recording", "Readed " + numberOfBytesRead + " bytes");
          } catch (IOException e) {
            Log.v("Pellaro", "Recording aborted, " + numberOfBytesRead + " bytes: " + e.getMessage());
            stop();
          }
        }
      }
    }
    
    /**
     * No actions taken here when a marker is reached
     */
    @Override
    public void onMarkerReached(AudioRecord recorder)
    {
    }
  };
}
