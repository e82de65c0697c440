/*
 * Loads packed game resources and also provides text layout helpers and per-frame key-bit
 * bookkeeping, all through one shared instance. loadRecords reads a table of typed,
 * length-prefixed records, and readNextRecord is then called repeatedly, one record per call,
 * until it returns true. Image records are turned into ImageLoader images and Draw sprites stored
 * in GameScreen.sprites. They can depend on earlier palette records kept in
 * GameScreen.resourceData, so record order in the file matters. The text methods measure and draw
 * StringBuffers in which each '#' starts a 12-character tag. updateInput folds raw key bits, as
 * mapped by keyBit, into keyState once per call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Assets
{
	/**
	 * Shared GameScreen fetched in the constructor; the loader writes its sprites, resourceData,
	 * midi and labelText, and the text code reads its sprites, fonts, labels and animTable.
	 */
	private GameScreen game;
	public Random random = new Random();
	/**
	 * Built on the first crc32 call and reused afterwards.
	 */
	private int[] crcTable;
	public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
	public static final byte[] IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	public static final byte[] IHDR_TYPE = {73, 72, 68, 82};
	public static final byte[] PLTE_TYPE = {80, 76, 84, 69};
	public static final byte[] IDAT_TYPE = {73, 68, 65, 84};
	public static final byte[] TRNS_TYPE = {116, 82, 78, 83};
	/**
	 * Copied into the rebuilt image header right after the bit-depth byte, completing the 13
	 * header data bytes counted in readNextRecord.
	 */
	public static final byte[] FRAME_HEADER = {3, 0, 0, 0};
	/**
	 * One row per record: [0] is the signed type byte and [1] is the body length in bytes.
	 */
	private int[][] records;
	private String resourcePath;
	public int recordCount;
	public int recordIndex;
	/**
	 * Slot in resourceData for the next type-2 record; loadRecords does not reset it.
	 */
	public int dataChunkCount = 0;
	public int pendingIndex = 0;
	/**
	 * Opened by loadRecords for type 0 and read strictly in order by readNextRecord, which closes
	 * it after the last record.
	 */
	private DataInputStream input;
	/**
	 * Counts records handled successfully, across all loads.
	 */
	public int stepCount;
	/**
	 * frameData, layers and spanCount are written by readTileMapping and then passed straight to
	 * Draw.setup, so that call must come right after the mapping is read.
	 */
	private int[][] frameData;
	private Draw[] layers;
	private int spanCount;

	// Input state
	public int currentInput;
	/**
	 * updateInput clears currentInput on every call and keeps in previousInput only the bits that
	 * were set in both inputs.
	 */
	public int previousInput;
	public int keyState;
	public int keyStateSnapshot;
	public int edgeBits;
	/**
	 * A change of repeatSource, compared against repeatBits, restarts the repeat count in
	 * updateInput.
	 */
	public int repeatSource;
	public int repeatCount;
	public int repeatBits;
	public int heldBits;

	// Key constants
	public int KEY_UP = -1;
	public int KEY_DOWN = -2;
	public int KEY_LEFT = -3;
	public int KEY_RIGHT = -4;
	public int KEY_FIRE = -5;
	public int KEY_GAME_A = -6;
	public int KEY_GAME_B = -7;
	/**
	 * Same value as KEY_GAME_A, so keyBit maps both to the same bit.
	 */
	public int KEY_ALT_A = this.KEY_GAME_A;
	public int KEY_ALT_B = -7;

	/**
	 * When false, updateInput clears repeatBits on every call.
	 */
	public boolean repeatEnabled;
	public int lastKeyCode;

	private static Assets instance;

	private Assets()
	{
		// GameScreen.getInstance must already be usable when the first Assets is created.
		this.game = GameScreen.getInstance();
	}

	public static Assets getInstance()
	{
		// Created on the first call; every later call returns the same object.
		if (instance == null)
		{
			instance = new Assets();
		}
		return instance;
	}

	public void updateInput()
	{
		// Bits set in both the current and the previous input count as held.
		this.heldBits = this.currentInput & this.previousInput;
		this.keyState |= this.currentInput;
		// Previous bits are cleared only after new bits are ORed in, so a bit that is only in
		// currentInput sets keyState, a bit only in previousInput clears it, and the next line
		// restores held bits.
		this.keyState &= ~this.previousInput;
		this.keyState |= this.heldBits;
		this.currentInput = 0;
		this.previousInput = this.heldBits;
		if (this.repeatEnabled)
		{
			// A new repeat source first clears the old repeat bits from keyState and restarts the
			// count at 0.
			if (this.repeatBits != this.repeatSource)
			{
				this.keyState &= ~this.repeatBits;
				this.repeatCount = 0;
				this.repeatBits = this.repeatSource;
			}
			// Trace after a change: call 1 sees count 0, call 2 sees count 1 and clears the bits,
			// and the call that sees count 8 (the ninth) sets them again. The count keeps rising
			// after that, so they are set again only once per change.
			if (this.repeatCount == 1)
			{
				this.keyState &= ~this.repeatBits;
			}
			// The bits keyBit gives for KEY_FIRE and for codes 49 and 51 are never set again by
			// repeat.
			if (this.repeatCount++ == 8 && this.repeatBits != 65536 && this.repeatBits != 32 && this.repeatBits != 128)
			{
				this.keyState |= this.repeatBits;
			}
		}
		else
		{
			this.repeatBits = 0;
		}
		// keyState is copied after all repeat changes, so the snapshot matches the final state of
		// this call.
		this.keyStateSnapshot = this.keyState;
	}

	public int keyBit(int key)
	{
		if (key == this.KEY_UP)
		{
			return 1;
		}
		if (key == this.KEY_DOWN)
		{
			return 2;
		}
		if (key == this.KEY_LEFT)
		{
			return 4;
		}
		if (key == this.KEY_RIGHT)
		{
			return 8;
		}
		if (key == this.KEY_FIRE)
		{
			return 65536;
		}
		// KEY_GAME_A and KEY_ALT_A fail this test and fall through to the final return of 131072.
		if (!(key == this.KEY_GAME_A || key == this.KEY_ALT_A))
		{
			if (key == this.KEY_GAME_B || key == this.KEY_ALT_B)
			{
				return 262144;
			}
			// Other codes get one bit each: 48 through 57 map to 16, 32, 64 and so on up to 8192;
			// 42 maps to 16384 and 35 to 32768. Any other code gives 0.
			switch (key)
			{
				case 35:
					return 32768;
				case 42:
					return 16384;
				case 48:
					return 16;
				case 49:
					return 32;
				case 50:
					return 64;
				case 51:
					return 128;
				case 52:
					return 256;
				case 53:
					return 512;
				case 54:
					return 1024;
				case 55:
					return 2048;
				case 56:
					return 4096;
				case 57:
					return 8192;
				default:
					return 0;
			}
		}
		return 131072;
	}

	/**
	 * Loads the record table of a resource file.
	 * @param resourcePath path of the resource
	 * @param type resource type (0 = read the record table from the resource, nonzero = single record of that type)
	 */
	public void loadRecords(String resourcePath, int type)
	{
		this.resourcePath = resourcePath;
		// Reading restarts at the first record for each load.
		this.recordIndex = 0;
		this.pendingIndex = 0;
		System.gc();
		try
		{
			if (type == 0)
			{
				InputStream stream;
				// The resource is looked up relative to this class. Any exception is swallowed,
				// leaving the fields as far as they were set.
				if ((stream = Class.forName("unnamed.Assets").getResourceAsStream(resourcePath)) == null)
				{
					throw new IOException();
				}

				this.input = new DataInputStream(stream);
				// Each table entry is 5 bytes (one type byte and one int length), so a table size
				// of 50 gives 10 records.
				this.recordCount = this.input.readInt() / 5;
				this.records = new int[this.recordCount][2];

				for (int i = 0; i < this.recordCount; ++i)
				{
					this.records[i][0] = this.input.readByte();
					this.records[i][1] = this.input.readInt();
				}
			}
			else
			{
				// A single record of the given type with length 0 is made, and input is not
				// reopened.
				this.recordCount = 1;
				this.records = new int[this.recordCount][2];
				this.records[0][0] = type;
				this.records[0][1] = 0;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the next resource record from the loaded resource file.
	 * Returns true when all records have been read.
	 *
	 * Dispatches on record type:
	 *   1 = image/sprite data
	 *   2 = shared palette chunk
	 *   3 = sound track data
	 *   4 = string/label data
	 */
	public boolean readNextRecord()
	{
		try
		{
			// The type byte selects the handler. A type not listed still advances recordIndex
			// without reading anything.
			switch (this.records[this.recordIndex][0])
			{
			case 1:
				this.frameData = null;
				ImageLoader[] images = new ImageLoader[2];
				byte[] pngData = null;
				byte[] flippedData = null;
				// The short is the length of the header that follows, and 2 more bytes are
				// subtracted for the short itself, leaving the palette and pixel byte count.
				int dataLength = this.records[this.recordIndex][1] - (this.input.readShort() + 2);
				int layout = this.input.readUnsignedByte();
				int slot = this.input.readUnsignedByte();
				short imageWidth = this.input.readShort();
				short imageHeight = this.input.readShort();
				this.layers = null;
				boolean shareAnimation = false;
				int animationStart = 255;
				int[] animatedSlots = null;
				int imageFlags;
				int bitDepth;
				short paletteLength;
				boolean hasMirror;
				// Layout 0 cuts a uniform grid of columns by rows frames for a single sprite slot.
				if (layout == 0)
				{
					int columns = this.input.readUnsignedByte();
					int rows = this.input.readUnsignedByte();
					imageFlags = this.input.readUnsignedByte();
					bitDepth = this.input.readUnsignedByte();
					paletteLength = this.input.readShort();
					int mappingFlags = this.input.readUnsignedByte();
					// Flag 0x40 or 2 marks a mirrored image; then only the first row of the grid
					// is used for frames.
					hasMirror = (imageFlags & 0x40) == 64 || (imageFlags & 2) == 2;
					int frameCount = hasMirror ? columns : columns * rows;
					int frameWidth = imageWidth / columns;
					int frameHeight = imageHeight / rows;
					int[][] frames = new int[frameCount][8];

					for (int k = 0; k < frameCount; ++k)
					{
						// [0] is the frame x, [1] the x of the same frame counted from the right,
						// and [2] the y. For example, with width 64 and 4 columns, frameWidth is
						// 16 and frame 1 has x 16 and mirrored x (4-1-1)*16 = 32.
						frames[k][0] = k % columns * frameWidth;
						frames[k][1] = (columns - 1 - k) * frameWidth;
						frames[k][2] = k / columns * frameHeight;
						frames[k][3] = 0;
						frames[k][4] = 0;
						frames[k][5] = 0;
						frames[k][6] = frameWidth;
						frames[k][7] = frameHeight;
					}

					// The sprite is stored before the mapping is read, and the mapping is also
					// handed the object itself for layer entries that point to its own slot.
					this.game.sprites[slot] = new Draw(images, frameWidth, frameHeight);
					int[] mapping = this.readTileMapping(mappingFlags, frameCount, this.game.sprites, slot, this.game.sprites[slot]);
					if ((mappingFlags & 4) == 4)
					{
						shareAnimation = true;
						animationStart = this.input.readUnsignedByte();
						animatedSlots = new int[1];
						animatedSlots[0] = slot;
					}

					// Uses the frameData, layers and spanCount just set by readTileMapping.
					this.game.sprites[slot].setup(mapping, this.spanCount, frames, this.layers, this.frameData);
				}
				else
				{
					imageFlags = this.input.readUnsignedByte();
					bitDepth = this.input.readUnsignedByte();
					paletteLength = this.input.readShort();
					hasMirror = (imageFlags & 0x40) == 64 || (imageFlags & 2) == 2;
					// Other layouts hold several sprites sharing one image, and each sprite has
					// its own slot, size and frame list.
					int spriteCount = this.input.readUnsignedByte();
					animatedSlots = new int[spriteCount];

					// -1 marks sprites that do not take part in the shared animation below.
					for (int n = 0; n < animatedSlots.length; ++n)
					{
						animatedSlots[n] = -1;
					}

					for (int n = 0; n < spriteCount; ++n)
					{
						int spriteSlot = this.input.readUnsignedByte();
						short spriteWidth = this.input.readShort();
						short spriteHeight = this.input.readShort();
						int frameCount = this.input.readUnsignedByte();
						int[][] frames = new int[frameCount][8];

						for (int k = 0; k < frameCount; ++k)
						{
							// Each frame stores x, y and [3], then bytes [5] to [7]; [4] and [1]
							// are derived in the loop.
							frames[k][0] = this.input.readShort();
							frames[k][2] = this.input.readShort();
							frames[k][3] = this.input.readUnsignedByte();
							int field = 5;

							while (true)
							{
								if (field >= 8)
								{
									// Example: image width 100, x 10, [6] 20, [3] 2 and sprite
									// width 30 give [4] = 30-22 = 8 and [1] = 100-30-2-8 = 60.
									frames[k][1] = imageWidth - (frames[k][0] + frames[k][6]) - frames[k][3]
											- (spriteWidth - (frames[k][6] + frames[k][3]));
									frames[k][4] = spriteWidth - (frames[k][6] + frames[k][3]);
									break;
								}

								frames[k][field] = this.input.readUnsignedByte();
								++field;
							}
						}

						// This sprite is stored in sprites only after setup, so readTileMapping
						// gets it through currentResource for self references.
						Draw sprite = new Draw(images, spriteWidth, spriteHeight);
						int mappingFlags = this.input.readUnsignedByte();
						int[] mapping = this.readTileMapping(mappingFlags, frameCount, this.game.sprites, spriteSlot, sprite);
						if ((mappingFlags & 4) == 4)
						{
							shareAnimation = true;
							animationStart = this.input.readUnsignedByte();
							animatedSlots[n] = spriteSlot;
						}

						sprite.setup(mapping, this.spanCount, frames, this.layers, this.frameData);
						this.game.sprites[spriteSlot] = sprite;
					}
				}

				// Without flag 4 the stream holds only palette and pixel bytes, and a complete
				// image is built around them.
				if ((imageFlags & 4) != 4)
				{
					// Rebuild a complete PNG from the stored palette and pixel data
					pngData = new byte[PNG_SIGNATURE.length + 4 + IHDR_TYPE.length + 13 + 4
							+ ((imageFlags & 32) == 32 ? this.game.resourceData[0].length + this.game.resourceData[1].length : 0) + 12 + dataLength
							+ IEND_CHUNK.length];
					int pos = this.copyBytes(PNG_SIGNATURE, pngData, 0, 0, PNG_SIGNATURE.length);
					// writeBigEndian and copyBytes return the next write position, so each step
					// continues where the last one ended.
					pos = this.writeBigEndian(pngData, pos, 13L, 4);
					pos = this.copyBytes(IHDR_TYPE, pngData, 0, pos, IHDR_TYPE.length);
					pos = this.writeBigEndian(pngData, pos, imageWidth, 4);
					pos = this.writeBigEndian(pngData, pos, imageHeight, 4);
					pos = this.writeBigEndian(pngData, pos, bitDepth, 1);
					pos = this.copyBytes(FRAME_HEADER, pngData, 0, pos, FRAME_HEADER.length);
					// The CRC covers the header type and the 13 data bytes, starting just after
					// the signature and length field.
					pos = this.writeBigEndian(pngData, pos, this.crc32(pngData, PNG_SIGNATURE.length + 4, IHDR_TYPE.length + 13), 4);
					// Flag 32 uses the two chunks stored earlier by type-2 records in
					// resourceData[0] and [1]; those records must come first in the file.
					if ((imageFlags & 32) == 32)
					{
						pos = this.copyBytes(this.game.resourceData[0], pngData, 0, pos, this.game.resourceData[0].length);
						pos = this.copyBytes(this.game.resourceData[1], pngData, 0, pos, this.game.resourceData[1].length);
					}
					else
					{
						// Palette bytes are copied from the stream as they are and are counted
						// inside dataLength.
						this.input.readFully(pngData, pos, paletteLength);
						pos += paletteLength;
					}

					int idatStart = pos;
					// The data is read straight to pos + 8, leaving room for the length and type
					// written next. With a shared palette the stream holds no palette bytes, so the
					// whole dataLength is pixel data.
					int idatLength = (imageFlags & 32) == 32 ? dataLength : dataLength - paletteLength;
					this.input.readFully(pngData, pos + 4 + 4, idatLength);
					// Length and type are written into the 8 bytes left free in front of the data.
					pos = this.writeBigEndian(pngData, pos, idatLength, 4);
					pos = this.copyBytes(IDAT_TYPE, pngData, 0, pos, IHDR_TYPE.length);
					// The CRC goes after the data, covering the type and the data.
					pos = this.writeBigEndian(pngData, pos + idatLength, this.crc32(pngData, idatStart + 4, idatLength + 4), 4);
					System.arraycopy(IEND_CHUNK, 0, pngData, pos, IEND_CHUNK.length);
					// Flag 2 shares one image for both directions, so a flipped copy is built only
					// for 0x40 without 2.
					if (hasMirror && (imageFlags & 2) != 2)
					{
						flippedData = this.flipImageRows(pngData, idatStart, imageWidth, imageHeight);
						images[1] = ImageLoader.create(flippedData, 0, flippedData.length);
					}
				}
				else
				{
					// Flag 4 means the record body is a complete image that is passed on
					// unchanged.
					pngData = new byte[dataLength];
					this.input.readFully(pngData, 0, dataLength);
				}

				images[0] = ImageLoader.create(pngData, 0, pngData.length);
				if ((imageFlags & 2) == 2)
				{
					images[1] = images[0];
				}

				// Clears local references to the large buffers before the collection after the
				// switch.
				pngData = null;
				flippedData = null;
				this.frameData = null;
				int leader = -1;
				// The first sprite taking part starts at animationStart, and every later one
				// copies its index and frame and loops. animationStart holds the byte read for the
				// last such sprite.
				if (shareAnimation)
				{
					for (int n = 0; n < animatedSlots.length; ++n)
					{
						if (leader == -1 && animatedSlots[n] != -1)
						{
							this.game.sprites[animatedSlots[n]].startFrame(animationStart);
							leader = n;
						}
						else if (leader != -1 && animatedSlots[n] != -1)
						{
							this.game.sprites[animatedSlots[n]].index = this.game.sprites[animatedSlots[leader]].index;
							this.game.sprites[animatedSlots[n]].frame = this.game.sprites[animatedSlots[leader]].frame;
							this.game.sprites[animatedSlots[n]].looping = true;
						}
					}
				}
				break;
			case 2:
				this.input.readUnsignedByte();
				// One leading byte is skipped and the remaining length-1 bytes are kept whole.
				byte[] chunk = new byte[this.records[this.recordIndex][1] - 1];
				this.input.readFully(chunk);
				this.game.resourceData[this.dataChunkCount] = chunk;
				++this.dataChunkCount;
				break;
			case 3:
				// Created once, with room for as many tracks as there are records; each track is
				// keyed by its recordIndex.
				if (this.game.midi == null)
				{
					this.game.midi = new MidiPlayer(this.recordCount);
				}

				chunk = new byte[this.records[this.recordIndex][1]];
				this.input.readFully(chunk);
				this.game.midi.loadTrack(this.recordIndex, chunk);
				break;
			case 4:
				// The body length excludes the two skipped bytes and the line-count short.
				chunk = new byte[this.records[this.recordIndex][1] - 4];
				int table = 0;
				int line = 0;
				this.input.readUnsignedByte();
				this.input.readUnsignedByte();
				int lineCount = this.input.readUnsignedShort();
				// Text always goes into table 0, with one buffer per line plus one spare.
				this.game.labelText[table] = new StringBuffer[lineCount + 1];
				this.input.readFully(chunk);
				line = 0;
				this.game.labelText[table][line] = new StringBuffer();

				for (int k = 0; k < chunk.length; ++k)
				{
					// Byte 13 starts a new line; other bytes are appended one per char, and
					// negative bytes sign-extend to chars from 0xFF80 up.
					if (chunk[k] == 13)
					{
						++line;
						this.game.labelText[table][line] = new StringBuffer();
					}
					else
					{
						this.game.labelText[table][line].append((char)chunk[k]);
					}
				}
			}

			++this.stepCount;
			System.gc();
			++this.recordIndex;
			// Returns true only on the call that handles the last record.
			if (this.recordIndex == this.recordCount)
			{
				this.input.close();
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
		}
		// After an exception, recordIndex is not advanced and false is returned.
		return false;
	}

	/**
	 * Mirrors every scanline of the stored (uncompressed) PNG image data horizontally
	 * and rewrites the zlib Adler-32 checksum and the IDAT chunk CRC.
	 */
	public byte[] flipImageRows(byte[] data, int pngDataOffset, int width, int height)
	{
		// Rows start 7 bytes past the chunk type. Each row is one filter byte followed by width
		// pixel bytes.
		int rawStart = pngDataOffset + 4 + IDAT_TYPE.length + 7;
		byte[] result = new byte[data.length];
		// The copy is written while reading from the untouched original, so the reversal never
		// reads bytes it has already moved.
		System.arraycopy(data, 0, result, 0, data.length);
		int rowStart = pngDataOffset + 4 + IDAT_TYPE.length + 7;

		for (int row = 0; row < height; ++row)
		{
			// The filter byte stays in place and the pixel bytes are reversed; with width 3, bytes
			// at +1, +2, +3 land at +3, +2, +1.
			int src = rowStart + 1;
			int dst = rowStart + width;

			while (src <= rowStart + width)
			{
				result[dst] = data[src];
				++src;
				--dst;
			}

			rowStart += width + 1;
		}

		// The Adler span ends before the 4-byte Adler value, the 4-byte chunk CRC and the end
		// chunk.
		int rawLength = result.length - (rawStart + IEND_CHUNK.length + 4 + 4);
		int end = this.writeBigEndian(result, result.length - IEND_CHUNK.length - 4 - 4, this.adler32(result, rawStart, rawLength), 4);
		// The chunk CRC is recomputed last, because it covers the Adler bytes just written.
		this.writeBigEndian(result, end, this.crc32(result, pngDataOffset + 4, result.length - pngDataOffset - 4 - IEND_CHUNK.length - 4), 4);
		return result;
	}

	/**
	 * Reads the frame mapping of a sprite from the current resource stream and
	 * fills frameData and layers.
	 *
	 * @param flags       mapping flags (bit 0 = extended format)
	 * @param totalFrames total number of frames for this image
	 * @param sprites           sprite array (used for cross-resource references)
	 * @param selfIndex   index of the current resource being loaded
	 * @param currentResource the Draw object being constructed
	 * @return array mapping frame indices to draw call indices
	 * @throws IOException if reading the stream fails
	 */
	public int[] readTileMapping(int flags, int totalFrames, Draw[] sprites, int selfIndex, Draw currentResource) throws IOException
	{
		int[] mapping;
		if ((flags & 1) == 1)
		{
			// The extended format gives its own entry count and spanCount. Otherwise the mapping
			// is the identity over totalFrames.
			int count = this.input.readUnsignedByte();
			this.spanCount = this.input.readUnsignedByte();
			mapping = new int[count];
			this.frameData = new int[count][6];
			this.layers = new Draw[count];

			for (int i = 0; i < count; ++i)
			{
				int entry;
				// An entry with the high bit clear carries an attribute byte and optional fields;
				// with the bit set, nothing more is read for it.
				if (((entry = this.input.readUnsignedByte()) & -128) == 0)
				{
					int attributes = this.input.readUnsignedByte();
					// Bit 16 sets flag [2]; bit 1 adds two signed offset bytes for [0] and [1],
					// which are otherwise 0.
					if ((attributes & 16) == 16)
					{
						this.frameData[i][2] = 1;
					}
					else
					{
						this.frameData[i][2] = 0;
					}

					if ((attributes & 1) == 1)
					{
						this.frameData[i][0] = this.input.readByte();
						this.frameData[i][1] = this.input.readByte();
					}
					else
					{
						this.frameData[i][0] = 0;
						this.frameData[i][1] = 0;
					}

					// Bit 32 links a layer sprite by the low 7 bits of the next byte. Without it,
					// layers[i] stays null and [3] to [5] stay 0.
					if ((attributes & 32) == 32)
					{
						int layerIndex = this.input.readUnsignedByte();
						// The sprite being built may not yet be in sprites, so its own slot
						// resolves to currentResource.
						if ((layerIndex & 127) == selfIndex)
						{
							this.layers[i] = currentResource;
						}
						else
						{
							this.layers[i] = sprites[layerIndex & 127];
						}

						if ((attributes & 64) == 64)
						{
							this.frameData[i][3] = this.input.readByte();
							this.frameData[i][4] = this.input.readByte();
						}
						else
						{
							this.frameData[i][3] = 0;
							this.frameData[i][4] = 0;
						}

						// Without bit 128, [5] is -1.
						if ((attributes & 128) == 128)
						{
							this.frameData[i][5] = this.input.readByte();
						}
						else
						{
							this.frameData[i][5] = -1;
						}
					}
				}

				// entry is 0 to 255, so the mask keeps its low 7 bits; 0x85 maps to 5.
				mapping[i] = entry & 0xF000007F;
			}
		}
		else
		{
			// Rows of 2 are enough here because only offsets are set.
			mapping = new int[totalFrames];
			this.frameData = new int[totalFrames][2];
			this.layers = new Draw[totalFrames];
			this.spanCount = totalFrames;

			for (int i = 0; i < mapping.length; ++i)
			{
				mapping[i] = i;
				this.frameData[i][0] = 0;
				this.frameData[i][1] = 0;
			}
		}

		return mapping;
	}

	/**
	 * Fills the visible area with the background color.
	 */
	public void renderBackground(int width, int height, int color, InputEvent graphics)
	{
		graphics.setColor(color);
		// The clip is reset to the full area before filling, so earlier clipping does not limit
		// the fill.
		graphics.setClip(0, 0, width, height);
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Measures the width of a string in pixels.
	 * Handles embedded tags like #P### (sprite), #O### (animated label),
	 * #I### (animated sprite), #R### (label), #F### (font selection).
	 *
	 * @param font       the current font drawable
	 * @param text       the string buffer to measure
	 * @param startIndex character index to start from; -1 measures the whole text
	 *                   instead of stopping at the first line break
	 * @param useFixed   true = every character advances by the font width, false = proportional
	 * @return width in pixels
	 */
	public int measureTextWidth(Draw font, StringBuffer text, int startIndex, boolean useFixed)
	{
		int width = 0;
		int maxWidth = 0;
		int requestedStart = startIndex;
		Draw defaultFont = font;
		// With -1, line breaks are skipped and width keeps adding up across lines, giving the
		// total of all lines. Any other start stops at the first break.
		if (startIndex == -1)
		{
			startIndex = 0;
		}

		for (int i = startIndex; i < text.length(); ++i)
		{
			char c;
			if ((c = text.charAt(i)) == '\n')
			{
				if (requestedStart != -1)
				{
					return maxWidth;
				}
			}
			else if (c == '#')
			{
				// A tag is '#', a letter and digits, 12 characters in all. The index is the 3
				// digits after the letter.
				char tag = text.charAt(i + 1);
				if (tag == 'P')
				{
					int index = this.parseNumber(text, i + 2, 3);
					// A missing sprite adds no width.
					int tagWidth = this.game.sprites[index] != null ? this.game.sprites[index].width : 0;
					width += tagWidth;
				}
				else if (tag == 'O' || tag == 'I')
				{
					int index = this.parseNumber(text, i + 2, 3);
					// Position 0 of the row selects which later entry is used. For 'I', the sprite
					// index is in the upper 16 bits.
					int entry = this.game.animTable[index][this.game.animTable[index][0] + 1];
					int tagWidth = 0;
					if (tag == 'O')
					{
						// Nested labels are measured from 0, so only their first line counts.
						tagWidth = this.measureTextWidth(font, this.game.labels[entry], 0, useFixed);
					}
					else
					{
						int spriteIndex = entry >> 16 & 65535;
						if (this.game.sprites[spriteIndex] != null)
						{
							tagWidth = this.game.sprites[spriteIndex].width;
						}
					}

					width += tagWidth;
				}
				else if (tag == 'R')
				{
					int index = this.parseNumber(text, i + 2, 3);
					width += this.measureTextWidth(font, this.game.labels[index], 0, useFixed);
				}
				else if (tag == 'F')
				{
					int fontIndex = this.parseNumber(text, i + 2, 3);
					// 999 switches back to the font passed in; later characters use whichever font
					// is current.
					if (fontIndex == 999)
					{
						font = defaultFont;
					}
					else
					{
						font = this.game.fonts[fontIndex];
					}
				}

				// With the loop's own increment this skips the 12 tag characters. A tag letter not
				// listed adds nothing.
				i += 11;
			}
			else if (useFixed)
			{
				width += font.width;
			}
			else
			{
				// Proportional advance is entry 6 for the glyph, where glyphs are numbered from
				// character 32.
				width += font.get(6, (c & 255) - 32);
			}

			if (maxWidth < width)
			{
				maxWidth = width;
			}
		}

		return maxWidth;
	}

	public int measureTextHeight(Draw font, StringBuffer text)
	{
		int height = 0;

		for (int i = 0; i < text.length(); ++i)
		{
			// One font height for the first character and one for each line break: "ab\ncd" gives
			// 2 heights, and empty text gives 0.
			if (text.charAt(i) == '\n' || i == 0)
			{
				height += font.height;
			}
		}

		return height;
	}

	/**
	 * Draws a string to screen with alignment and embedded sprite tag (#P###) support.
	 *
	 * @param graphics  the graphics context to draw into
	 * @param font      the font to use
	 * @param x         X position
	 * @param y         Y position
	 * @param text      the string to draw
	 * @param drawFlags passed on to the frame drawing calls
	 * @param extra     not used
	 * @param alignment alignment bits: 1 = center X, 4 = right-aligned, 2 = center Y
	 * @return measured width of the first line
	 */
	public int drawText(InputEvent graphics, Draw font, int x, int y, StringBuffer text, int drawFlags, int extra, int alignment)
	{
		int origX = x;

		// Alignment uses the width of the first line only.
		int width = this.measureTextWidth(font, text, 0, false);
		if ((alignment & 1) != 0)
		{
			x -= width >> 1;
		}
		else if ((alignment & 4) != 0)
		{
			x -= width;
		}

		if ((alignment & 2) != 0)
		{
			// Vertical centring uses the height of all lines.
			y -= this.measureTextHeight(font, text) >> 1;
		}

		for (int i = 0; i < text.length(); ++i)
		{
			char c;
			if ((c = text.charAt(i)) == '\n')
			{
				y += font.height;
				x = origX;
				// Only centring is recomputed for each line; with right alignment, later lines
				// start at origX.
				if ((alignment & 1) != 0)
				{
					x -= this.measureTextWidth(font, text, i + 1, false) >> 1;
				}
			}
			else if (c == '#')
			{
				if (text.charAt(i + 1) == 'P')
				{
					int spriteIndex = this.parseNumber(text, i + 2, 3);
					// 'P' tag layout after "#P": a 3-digit sprite index, 2 flag digits and 2 frame
					// digits. Other tags are skipped and not drawn here, and the font is never
					// switched.
					int spriteFlags = this.parseNumber(text, i + 5, 2);
					int frame = this.parseNumber(text, i + 7, 2);
					Draw sprite = this.game.sprites[spriteIndex];
					if (sprite != null)
					{
						// Flag 8 steps the frame and writes it back into the text, so the
						// StringBuffer itself keeps the animation position between draws.
						if ((spriteFlags & 8) == 8)
						{
							frame = sprite.nextFrame(frame, 1);
							this.writeNumber(text, frame, i + 7, 2);
						}

						// Centred on the text line: sprite height 20 with font height 12 draws 4
						// pixels above y.
						sprite.drawFrame(graphics, x, y - (sprite.height - font.height) / 2, frame, 0, drawFlags);
						x += sprite.width;
					}
				}

				i += 11;
			}
			else
			{
				int glyph = (c & 255) - 32;
				// Entry 3 is subtracted from x before drawing, and entry 6 is the advance.
				font.draw(graphics, x - font.get(3, glyph), y, glyph, drawFlags);
				x += font.get(6, glyph);
			}
		}

		return width;
	}

	public int readIntBigEndian(byte[] data, int offset, int length)
	{
		int value = 0;
		int shift = length - 1;
		int pos = offset;

		while (shift >= 0)
		{
			// Bytes are sign-extended, so each one is masked to its own 8-bit slot; bytes
			// 0x01,0xFF with length 2 give 511.
			value |= data[pos++] << shift * 8 & 255 << shift * 8;
			--shift;
		}

		return value;
	}

	/**
	 * Writes the low length bytes of value, most significant first; 13 with length 4 gives
	 * 0,0,0,13. Returns the index after the last byte written.
	 */
	public int writeBigEndian(byte[] data, int offset, long value, int length)
	{
		int shift = length - 1;
		int pos = offset;

		while (shift >= 0)
		{
			data[pos++] = (byte)(value >>> shift * 8 & 255L);
			--shift;
		}

		return pos;
	}

	public void writeNumber(StringBuffer text, int value, int offset, int digits)
	{
		int divisor = 1;
		// Digits 0 means the width is the number of digits in value (1 for 0, at most 10), and
		// text is resized to exactly that length.
		if (digits == 0)
		{
			int power = 1;
			if (value != 0)
			{
				int count = 0;

				while (count < 10 && value / power != 0)
				{
					power *= 10;
					++count;
					++digits;
				}
			}
			else
			{
				digits = 1;
			}

			if (text.length() != digits)
			{
				text.setLength(digits);
			}
		}

		// Fills from the right with zero padding, keeping only the last digits: value 7 with 2
		// digits writes "07".
		for (int i = 0; i < digits; ++i)
		{
			text.setCharAt(offset + digits - i - 1, (char)(value / divisor % 10 + 48));
			divisor *= 10;
		}
	}

	/**
	 * Parses a decimal number of the given length at offset, reading from right to left.
	 * The character at offset+length-1 is the least significant digit.
	 */
	public int parseNumber(StringBuffer text, int offset, int length)
	{
		int result = 0;
		int multiplier = 1;
		int pos = offset + (length - 1);

		for (int i = 0; i < length; ++i)
		{
			// pos moves only past digits, so the first non-digit from the right ends the value:
			// "a12" gives 12 and "1a2" gives 2.
			if (text.charAt(pos) >= 48 && text.charAt(pos) <= 57)
			{
				result += (text.charAt(pos--) - 48) * multiplier;
			}

			multiplier *= 10;
		}

		return result;
	}

	// -----------------------------------------------------------------------
	// Utility methods (standard PNG/zlib algorithms)
	// -----------------------------------------------------------------------

	/** Generates a pseudo-random number in [0, param-1]. */
	public int nextRandom(int param)
	{
		// The remainder's absolute value lies in 0 to |param|-1; param 0 throws
		// ArithmeticException.
		int value = this.random.nextInt() % param;
		if (value < 0)
		{
			return value * -1;
		}
		else
		{
			return value;
		}
	}

	/** CRC-32 checksum (standard PNG algorithm). */
	public int crc32(byte[] data, int offset, int length)
	{
		if (this.crcTable == null)
		{
			this.crcTable = new int[256];

			for (int i = 0; i < this.crcTable.length; ++i)
			{
				int crc = i;

				for (int j = 0; j < 8; ++j)
				{
					if ((crc & 1) != 0)
					{
						crc = -306674912 ^ crc >>> 1;
					}
					else
					{
						crc >>>= 1;
					}
				}

				this.crcTable[i] = crc;
			}
		}

		// Starts with all bits set and inverts at the end.
		int checksum = -1;

		for (int i = offset; i < offset + length; ++i)
		{
			// Masking after the XOR removes the sign extension of data[i].
			checksum = this.crcTable[(checksum ^ data[i]) & 255] ^ checksum >>> 8;
		}

		return ~checksum;
	}

	/** Adler-32 checksum (standard zlib algorithm). */
	public int adler32(byte[] data, int offset, int length)
	{
		// a starts at 1 and b at 0, so empty input gives 1.
		long a = 1L & 65535L;
		long b = 1L >> 16 & 65535L;

		int remaining = length;
		while (remaining > 0)
		{
			// Sums are reduced modulo 65521 after each block of at most 5552 bytes.
			int chunk = remaining < 5552 ? remaining : 5552;

			for (remaining -= chunk; chunk-- > 0; b += a)
			{
				a += data[offset++] & 255;
			}

			a %= 65521L;
			b %= 65521L;
		}

		return (int)(b << 16 | a);
	}

	/** Copies bytes from src to dst, returns end position in dst. */
	public int copyBytes(byte[] src, byte[] dst, int srcOffset, int dstOffset, int length)
	{
		// Returns the position after the copied bytes, so calls can be chained.
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
		return dstOffset + length;
	}

	/** Converts String to ASCII bytes. */
	public byte[] toBytes(String str)
	{
		byte[] result = new byte[str.length()];

		for (int i = 0; i < result.length; ++i)
		{
			// Keeps the low 8 bits of each char.
			result[i] = (byte)str.charAt(i);
		}

		return result;
	}

	/** Converts byte array to ASCII String. */
	public String bytesToString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; ++i)
		{
			sb.append((char)bytes[i]);
		}

		return sb.toString();
	}
}
