package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game mode chosen, the saved game and the high scores, kept in the record store "game".
 */
public final class GameState {

	private static final int MAX_SCORES = 5;
	private static GameState instance;

	public int mode;
	public int modeVariant;
	/**
	 * The map the saved game continues at, and its score so far.
	 */
	public int mapIndex;
	public int score;
	private boolean saved;
	/**
	 * Best first.
	 */
	private final Vector scores = new Vector();

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
			instance.load();
		}
		return instance;
	}

	/**
	 * True while a saved game exists.
	 */
	public boolean isRegistered() {
		return saved;
	}

	public HighScore[] getHighScores() {
		HighScore[] result = new HighScore[scores.size()];
		scores.copyInto(result);
		return result;
	}

	/**
	 * Saves the game in the current mode to continue at mapIndex with score.
	 */
	public void saveGame(int mapIndex, int score) {
		this.mapIndex = mapIndex;
		this.score = score;
		saved = true;
		store();
	}

	/**
	 * Files a finished game among the best; a game played to its end leaves nothing to continue.
	 */
	public void endGame(HighScore result, boolean completed) {
		int i = 0;
		while (i < scores.size() && ((HighScore) scores.elementAt(i)).score >= result.score) {
			i++;
		}
		scores.insertElementAt(result, i);
		if (scores.size() > MAX_SCORES) {
			scores.removeElementAt(MAX_SCORES);
		}
		if (completed) {
			saved = false;
		}
		store();
	}

	private void load() {
		DataInputStream in = read("game");
		if (in == null) {
			return;
		}
		try {
			saved = in.readBoolean();
			mode = in.readInt();
			modeVariant = in.readInt();
			mapIndex = in.readInt();
			score = in.readInt();
			for (int i = in.readInt(); i > 0; i--) {
				scores.addElement(new HighScore(in.readInt(), in.readUTF()));
			}
		} catch (IOException ex) {
			Logger.error("Cannot read the saved game...", ex);
		}
	}

	private void store() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(saved);
			out.writeInt(mode);
			out.writeInt(modeVariant);
			out.writeInt(mapIndex);
			out.writeInt(score);
			out.writeInt(scores.size());
			for (int i = 0; i < scores.size(); i++) {
				HighScore h = (HighScore) scores.elementAt(i);
				out.writeInt(h.score);
				out.writeUTF(h.summary);
			}
		} catch (IOException ex) {
			Logger.error("Cannot write the saved game...", ex);
		}
		write("game", bytes.toByteArray());
	}

	/**
	 * The only record of the store, or null when there is none yet.
	 */
	public static DataInputStream read(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				return rs.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
			Logger.error("Cannot open " + store + "...", ex);
			return null;
		}
	}

	/**
	 * Replaces the only record of the store.
	 */
	public static void write(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
			Logger.error("Cannot write " + store + "...", ex);
		}
	}
}
