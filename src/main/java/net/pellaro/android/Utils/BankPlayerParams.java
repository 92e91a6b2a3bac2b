/*
 * Holds the playback settings for a bank (target, volume, optional bar length and metronome) and
 * writes them as attributes onto an XML element the caller has already opened on the serializer.
 * The setters may be called in any order before toXml. The current loop is not stored here; it is
 * read from the app's model container when toXml runs.
 */
package net.pellaro.android.Utils;

import java.io.IOException;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;

import org.xmlpull.v1.XmlSerializer;

public class BankPlayerParams {
  
  public static final int PLAYBACK_DEVICE = 0; // play on device
  public static final int PLAYBACK_CHANNEL = 1; // play on channel
  public static final int PLAYBACK_LOOP = 2; // play on loop
  
  /**
   * The letters line up by index with the target codes above: 0 is "D", 1 is "C" and 2 is "L".
   */
  public static final String[] PLAYBACK_TYPES = new String[] {"D", "C", "L"};
  
  protected App app;
  
  /**
   * -1 means no length was given, and toXml then leaves out the length attribute.
   */
  protected int lengthBars = -1;
  protected int volume = 100;
  protected boolean metronome = false;
  protected int playbackTarget;
  protected int metronomePrecount, metronomeVol;
  protected boolean metronomeClickRuringRecord;
  
  public BankPlayerParams(App app)
  {
    this.app = app;
    this.playbackTarget = PLAYBACK_DEVICE;
  }
  
  public BankPlayerParams(App app, int lengthBars)
  {
    this.lengthBars = lengthBars;
    this.app = app;
    this.playbackTarget = PLAYBACK_DEVICE;
  }
  
  public void setMetronome(int metronomePrecount, int metronomeVol, boolean metronomeClickRuringRecord)
  {
    this.metronome = true;
    this.metronomePrecount = metronomePrecount;
    this.metronomeVol = metronomeVol;
    this.metronomeClickRuringRecord = metronomeClickRuringRecord;
  }
  
  public void setMode(int playbackTarget)
  {
    this.playbackTarget = playbackTarget;
  }
  
  public int getMode()
  {
    return playbackTarget;
  }
  
  public void setVolume(int volume)
  {
    this.volume = volume;
  }
  
  public void toXml(XmlSerializer s, ModelBank b) throws IllegalArgumentException, IllegalStateException, IOException
  {
    ModelBankLoop loop = this.app.modelContainer().getCurrentLoop();
    long playId = 0;

    // The play id depends on the target. For example, with target 1, bank id 7 and loop id 42 this
    // writes target_channel_bank_id="7" and play="42". Any value other than 1 or 2 falls through
    // to the bank id.
    if (playbackTarget == PLAYBACK_CHANNEL) {
      s.attribute(null, "target_channel_bank_id", b.id+"");
      playId = loop.id;
    } else if (playbackTarget == PLAYBACK_LOOP) {
      playId = loop.id;
    } else {
      playId = b.id;
    }
    
    s.attribute(null, "play", playId+"");
    s.attribute(null, "volume", this.volume+"");
    
    if (lengthBars != -1)
      s.attribute(null, "length", this.lengthBars+"");
    
    if (this.metronome) {
      s.attribute(null, "metronome", "1");
      s.attribute(null, "metronome_precount", this.metronomePrecount+"");
      s.attribute(null, "metronome_vol", this.metronomeVol+"");
      s.attribute(null, "metronome_click_during_record", this.metronomeClickRuringRecord ? "1" : "0");
    }
  }
  
}
