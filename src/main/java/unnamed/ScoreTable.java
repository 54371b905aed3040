/*
 * Keeps a table of rows, each a ranked list of columns name and score pairs, and stores it as one
 * record in a MIDP RecordStore. The constructor reads record 1 when its header (row count, column
 * count, order flag) matches its arguments. If opening or reading fails, or the header differs, it
 * deletes the store, fills every slot with the default name and score, and writes that as the
 * first record. insertEntry changes only memory, so save must be called to rewrite record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable {

	private int rows;
	private int columns;
	/**
	 * When true, larger scores rank earlier in a row; when false, smaller ones do.
	 */
	private boolean ascending;
	private String[][] names;
	private int[][] scores;
		
	private String storeName;
	
	public ScoreTable(String storeName, String def, int defScore, int aRows, int aColumns, boolean aAscending) throws Exception {

		// wczytanie stanu z bazy
		
		this.storeName = storeName;
		
		RecordStore store = null;
		boolean shouldInitialize = false;
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception ex) {
			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
			shouldInitialize = true;
		}
		if (store.getNumRecords() != 0) {
			byte[] serialized = store.getRecord(1);
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new ByteArrayInputStream(serialized));
				// Counts come back as signed bytes, so only counts up to 127 can match the
				// arguments.
				int rs = dis.readByte();
				int cs = dis.readByte();
				boolean as = dis.readBoolean();
				// A layout change makes the saved grid unusable, so the store is recreated and
				// refilled with defaults.
				if (rs != aRows || cs != aColumns || aAscending != as) {
					dis.close();
					dis = null;
					store.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					store = RecordStore.openRecordStore(storeName, true);
					shouldInitialize = true;
				} else {
					names = new String[rs][];
					scores = new int[rs][];
					for (int i = 0; i < rs; i ++) {
						names[i] = new String[cs];
						scores[i] = new int[cs];
						for (int j = 0; j < cs; j ++) {
							names[i][j] = dis.readUTF();
							scores[i][j] = dis.readInt();
						}
					}
					dis.close();
					dis = null;
				}				
			} catch (Exception ex) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				store = RecordStore.openRecordStore(storeName, true);
				shouldInitialize = true;
			} finally {
				if (dis != null) {
					dis.close();
				}
				dis = null;
			}
		}
		
		// inicjalizacja innych zmiennych
		
		rows = aRows;
		columns = aColumns;
		ascending = aAscending;
		
		// inicjalizacja stanu domyślnymi wartościami, jeśli nie wczytano
		
		if (store.getNumRecords() == 0 || shouldInitialize) {
			names = new String[aRows][];
			scores = new int[aRows][];
			for (int i = 0; i < aRows; i ++) {
				names[i] = new String[aColumns];
				scores[i] = new int[aColumns];
				for (int j = 0; j < aColumns; j ++) {
					names[i][j] = def;
					scores[i][j] = defScore;
				}
			}
			byte[] serialized = serialize();
			try {
				store.addRecord(serialized, 0, serialized.length);
			} catch (Exception ex) {
				store.closeRecordStore();
				throw ex;
			}
		}
		store.closeRecordStore();
	}
	
	public void save() throws Exception {
		// Overwrites record 1, which the constructor has already created.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			byte[] serialized = serialize();
			store.setRecord(1, serialized, 0, serialized.length);
		} finally {
			store.closeRecordStore();
		}
	}
	
	private byte[] serialize() throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(rows);
			dos.writeByte(columns);
			dos.writeBoolean(ascending);
			for (int i = 0; i < rows; i ++)
				for (int j = 0; j < columns; j ++) {
					dos.writeUTF(names[i][j]);
					dos.writeInt(scores[i][j]);
				}
			return baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
			baos = null;
		}
	}
	
	public int getRows() {
		return rows;
	}
	
	public int getColumns() {
		return columns;
	}
	
	public boolean isBetter(int row, int score) {
		// The last column holds the worst kept score, and ties do not qualify: for ascending row
		// [90,70,50], 60 is better but 50 is not.
		int lowestScore = scores[row][columns - 1];
		if (ascending)
			return score > lowestScore;
		else
			return score < lowestScore;
	}
	
	public String getName(int row, int column) {
		return names[row][column];
	}

	public int getScore(int row, int column) {
		return scores[row][column];
	}

	public void insertEntry(int row, String name, int score) {
		// Null becomes a single space, since writeUTF cannot take null.
		if (name == null || name.equals(" ")) {
			name = " ";
		}
		// Scans up from the end past worse scores, so a new entry goes after equal ones: ascending
		// [90,70,50] with 80 stops at index 0, becomes 1, shifts to [90,70,70], then stores
		// [90,80,70].
		int index = columns - 1;
		if (ascending)
			while (index >= 0 && score > scores[row][index])
				index --;
		else
			while (index >= 0 && score < scores[row][index])
				index --;
		index ++;
		for (int i = columns - 2; i >= index; i --) {
			names[row][i + 1] = names[row][i];
			scores[row][i + 1] = scores[row][i];
		}
		// index equals columns when the score ranks below every kept entry, and nothing is stored.
		if (index < columns) {
			names[row][index] = name;
			scores[row][index] = score;
		}
	}
	
}
