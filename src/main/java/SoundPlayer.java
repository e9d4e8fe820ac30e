/*
 * Plays numbered sound files through MMAPI players, stopping the tracked sound before each new one
 * and keeping a queue of sounds due at later frames. play releases the previous player and builds
 * a player when the file ends in mid or midi. It then realizes and prefetches the player, sets its
 * volume and loop count, and starts it. scheduleStart queues an entry by frame number, and
 * runScheduled plays each entry once GameScreen.frameCount reaches it. The players and
 * volumeControls arrays must have at least soundCount slots.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	
	int soundCount;
	int currentSound;
	int loopCount;

	private Vector scheduled = new Vector();

	public int volume = 60;
	
	public boolean enabled = true;

	/**
	 * Static, so the 250 ms spacing in play applies across all instances.
	 */
	private static long lastPlayTime;

	Player[] players;

	VolumeControl[] volumeControls;

	/**
	 * Starts at -1 and is set to 1 only for a mid or midi extension; nothing resets it, so it
	 * stays 1 for later sounds.
	 */
	private int format = -1;


	public final void releasePlayer(int index){
		if (index >= 0 && index < this.soundCount && this.players[index] != null){
			// deallocate and close sit in separate try blocks, so a failure in one still lets the
			// other run and the slots still get cleared.
			try {
				this.players[index].deallocate();
			} catch (Exception ex){}
			try {
				this.players[index].close();
			} catch (Exception ex){}

			this.players[index] = null;
			this.volumeControls[index] = null;
		}
	}

	public final void play(int index, int loops){
		if (this.enabled && index >= 0 && index < this.soundCount){
			int state = 0;
			// A loop count of 0 becomes -1, which MMAPI setLoopCount treats as looping forever.
			if (loops == 0){
				loops = -1;
			}

			// A request within 250 ms of the last started sound is dropped, not delayed, and
			// currentSound is left unchanged.
			if (System.currentTimeMillis() - lastPlayTime < 250L){
				return;
			}

			// stopPlayer also releases the player it stops, so even replaying the same index
			// rebuilds that player from its file.
			this.stopPlayer(this.currentSound);

			if (this.currentSound != index){
				this.releasePlayer(this.currentSound);
			}

			try {
				if (index >= 0 && index < this.soundCount && MathUtil.soundFiles[index] != null){


					String substring;
					// The extension is the text after the last dot, compared in lower case:
					// "theme.MID" gives "mid" and selects format 1, whose entry in the type table
					// below is midi.
					if ((((substring = MathUtil.soundFiles[index].toLowerCase().substring(MathUtil.soundFiles[index].lastIndexOf('.') + 1)).compareTo("mid") == 0) || substring.compareTo("midi") == 0))
					{
						this.format = 1;
					}

					if (this.players[index] == null){
						String text = "audio/" + new String[] {
								"x-wav", "midi", "mpeg", "amr", "gen"
						}[this.format];
						InputStream stream = Assets.openStream(MathUtil.soundFiles[index]);
						switch (this.format){
						case 1:
							this.players[index] = Manager.createPlayer(stream, text);
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception ex){
			}

			try {
				// If getState throws, state stays 0, which matches neither UNREALIZED nor
				// REALIZED, so realize and prefetch are skipped.
				state = this.players[index].getState();
			} catch (Exception ex2){

			}

			switch (this.format) {
			case 0:
			case 1:
				// An unrealized player is realized, gets its volume, then falls through to prefetch.
				switch (state){
				default:
					break;
				case Player.UNREALIZED:
					try {
						this.players[index].realize();
					} catch (Exception ex3){}
					try {
						if (this.volumeControls[index] == null){
							// The volume control is fetched once per player and set before
							// prefetch, so the sound starts at the level last given to setVolume.
							this.volumeControls[index] = (VolumeControl) this.players[index].getControl("VolumeControl");
						}
						this.volumeControls[index].setLevel(this.volume);
					} catch (Exception ex4){}
					//$FALL-THROUGH$
				case Player.REALIZED:
					try {
						this.players[index].prefetch();
					} catch (Exception ex5){}
					break;
				}
				break;
			default:
				break;
			}

			try {
				if (this.format != 4){
					this.players[index].setLoopCount(loops);
				}
			} catch (Exception ex6){}

			switch (this.format){
			case 1:
				try {
					this.players[index].setMediaTime(-1L);
				} catch (Exception ex7){}
				break;
			}

			try {
				this.players[index].start();
				Thread.yield();
				// lastPlayTime advances only when start returns normally, so a failed start does
				// not block the next request.
				lastPlayTime = System.currentTimeMillis();
			} catch (Exception ex8){}

			// Recorded even when building or starting the player failed, so replay and
			// toggleEnabled retry that same sound.
			this.currentSound = index;
			this.loopCount = loops;
		}



	}

	final void stopPlayer(int index){
		try {
			if (this.enabled && index >= 0 && index < this.soundCount && this.players[index] != null){
				this.players[index].stop();

				Thread.yield();
				this.releasePlayer(index);
			}
		} catch (Exception ex){}
	}

	/**
	 * The level is clamped to 0..100, the range VolumeControl.setLevel accepts. Only the current
	 * sound's control changes now; other sounds pick up the level when they are next realized.
	 */
	public final void setVolume(int volume){
		this.volume = volume;
		if (this.volume < 0){
			this.volume = 0;
		}

		if (this.volume > 100){
			this.volume = 100;
		}

		if (this.currentSound >= 0 && this.currentSound < this.soundCount && this.volumeControls[this.currentSound] != null){
			try {
				this.volumeControls[this.currentSound].setLevel(this.volume);
			} catch (Exception ex){}
		}
	}

	public final void scheduleStart(){
		// The entry is queued only when index 14 is below soundCount; it plays sound 14 once, four
		// frames from now.
		if (14 < soundCount) {
			
			// Each entry is three consecutive elements (due frame, sound index, loop count), and
			// runScheduled relies on this grouping.
			scheduled.addElement(new Integer(GameScreen.frameCount + 4));
			scheduled.addElement(new Integer(14));
			scheduled.addElement(new Integer(1));
		}
	}

	public final void stopAndClear(){
		this.stopPlayer(this.currentSound);
		this.scheduled.removeAllElements();
	}

	public final void toggleEnabled(){
		if (this.enabled){
			// The stop has to happen before the flag flips, because stopPlayer does nothing while
			// sound is disabled. Re-enabling replays the last sound with its stored loop count,
			// where an original 0 has already become -1.
			this.stopPlayer(this.currentSound);
		}

		this.enabled = !this.enabled;
		if (this.enabled){
			this.play(this.currentSound, this.loopCount);
		}
	}

	public final void replay(){
		this.play(this.currentSound, this.loopCount);
	}

	public final void runScheduled(){
		for (int j = 0; j < this.scheduled.size(); j += 3){
			if (GameScreen.frameCount >= ((Integer)this.scheduled.elementAt(j)).intValue()){
				this.play(((Integer)this.scheduled.elementAt(j + 1)).intValue(), ((Integer)this.scheduled.elementAt(j + 2)).intValue());
				// Each removal shifts the remaining elements left, so three removals at j drop the
				// whole triple. j -= 3 cancels the loop step so the triple that moved into j is
				// checked too: with entries at 0 and 3 and the first one due, the former entry at
				// 3 is checked next at 0.
				this.scheduled.removeElementAt(j);
				this.scheduled.removeElementAt(j);
				this.scheduled.removeElementAt(j);
				j -= 3;
			}
		}
	}
}
