import javax.microedition.rms.RecordStore;

// Holds the record store and serializes the saved data
public final class RecordStoreHolder
{
	// Record store
	static RecordStore		store;

	// Writes the data of the three slots into the given buffer
	static void serialize(byte[] buffer)
	{
		int slot, offset;
		// Each of the three slots takes 61 bytes: 8 for the name, 9 stat bytes, two 2-byte stats
		// and ten 4-byte extras, so the buffer needs 183 bytes.
		for (slot = 0, offset = 0; slot < Config3.slotCount; slot++)
		{
			if (!Config3.isSlotSaved(slot))
			{
				// Mark the slot as empty and skip it
				buffer[offset] = 0;
				// An empty slot writes only its first byte as 0 and leaves the other 60 untouched.
				offset += 61;
			}
			else
			{
				// Add name
				System.arraycopy(Config3.slotData[slot], 0, buffer, offset, Config3.slotData[slot].length);
				offset += Config3.slotData[slot].length;

				// Pad the name to 8 bytes
				for (int i = Config3.slotData[slot].length; i < 8; i++)
					buffer[offset++] = 0;

				// Stats 0 to 8 keep their low 8 bits, and stats 9 and 10 keep their low 16 bits.
				int[] stats = Config3.slotStats[slot];

				// Add different stats
				buffer[offset++] = (byte) stats[0];
				buffer[offset++] = (byte) stats[1];
				buffer[offset++] = (byte) stats[2];
				buffer[offset++] = (byte) stats[3];
				buffer[offset++] = (byte) stats[4];
				buffer[offset++] = (byte) stats[5];
				buffer[offset++] = (byte) stats[6];
				buffer[offset++] = (byte) stats[7];
				buffer[offset++] = (byte) stats[8];
				System.arraycopy(BitUtil.shortToBytes((short) stats[9]), 0, buffer, offset, 2);
				offset += 2;
				System.arraycopy(BitUtil.shortToBytes((short) stats[10]), 0, buffer, offset, 2);
				offset += 2;

				// Add extra values
				int[] extras = Config3.slotScores[slot];
				for (int extraIndex = 0; extraIndex < 10; extraIndex++)
				{
					System.arraycopy(BitUtil.intToBytes(extras[extraIndex]), 0, buffer, offset, 4);
					offset += 4;
				}
			}
		}
	}
}
