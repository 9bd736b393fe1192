package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, GameData {
	public static Font font;

	public static boolean givf;
	public static Sprite hero;
	public static boolean isLoading;
	public static boolean isDialogBlocking;
	public boolean dirty2;

	public boolean isVisible;
	public static boolean isDialogOpen;
	public static boolean isReady;

	public static int currentStage;
	public static GameController controller;

	public static int cursorLevel;
	public static int sceneId;
	public static byte currentLayer;
	public static byte lastSpriteType;
	public static boolean menuFlag;
	public static int frameCount;
	public static boolean isBusy;
	public static Sprite focusSprite;
	public static boolean isHidden;
	public static byte nextSceneId;
	public static Random random;

	// doc trong file
	public static String[] strings;

	// Doi tuong
	public static byte[] sceneData;

	public static int tileCount;
	public static byte[] tileIds;

	public static int spriteCount;
	public static byte[] unusedPlaceholder;
	public static int pointCount;
	public static short[] pointList;
	public static int[] spriteOffsets;
	public static short[] spriteRects;
	public static short[] spriteBoxes;

	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupShapes;
	public static byte[][][] groupData;

	public static Image[] images;

	public static Animation[] animations;
	public static int animCount;
	public static int[] animFlags;
	public static final Object[] imageCache;

	public static Sprite[] sprites;
	public static Sprite[] visibleActors;

	public static int visibleCount;
	public static int actorCount;
	public static int actorCapacity;
	public static int freeIndex;
	public static int pendingSpriteCount;

	public static byte[] resourceBuffer;
	public static int entryCount;

	public static Player[] players;
	public static boolean cursorActive;
	public static int currentIndex;
	public static int currentSlot;
	public static long lastPlayTime;
	public static int soundState;

	/**
	 * Mode 0 gives start to end-1; mode 1 gives the negated range; modes 2 and 3 pick the sign at
	 * random. Returns 0 when both bounds are zero or below; end equal to start divides by zero.
	 */
	public static int randomInt(int value, int start, int end) {
		if (start <= 0 & end <= 0) {
			return 0;
		}

		int result = 0;
		int range = end;

		// The unsigned shift keeps rand non-negative, so mode 0 never produces a value below
		// start.
		int rand = random.nextInt() >>> 1;

		switch (value) {
		case 0:
			result = rand % (range - start) + start;
			break;
		case 1:
			result = -rand % (range - start) - start;
			break;
		case 2: {
			int next = random.nextInt();
			result = next < 0 ? next % (range - start) - start : next % (range - start) + start;
			break;
		}
		case 3:
			result = random.nextInt() < 0 ? random.nextInt() % (range - start) - start
					: random.nextInt() % (range - start) + start;
			break;
		}

		return result;
	}

	// doc chuoi
	public static String readString(int index) {
		if (strings != null)
			return strings[index];

		String string = "";

		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Assets.paths[62]));
		try {
			// Skips the entry count that loadStrings uses to size the table.
			stream.readUnsignedShort();

			for (int i = 0; i < index; i++) {
				stream.readUTF();
			}

			string = stream.readUTF();
		} catch (Exception e) {
			log("s");
		} finally {
			try {
				stream.close();
				resourceBuffer = null;
				System.gc();

			} catch (IOException e) {
			}
		}

		return string;
	}

	private static void loadStrings() {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Assets.paths[62]));
		try {
			int count = stream.readUnsignedShort();

			strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = stream.readUTF();
			}
		} catch (Exception e) {
			log("s");
		} finally {
			try {
				stream.close();
				resourceBuffer = null;
				System.gc();
			} catch (IOException e) {
			}
		}

	}

	private static void loadScene(int sceneIndex) {
		DataInputStream stream = null;

		try {
			stream = openEntry(Assets.paths[7], sceneIndex);
			sceneData = new byte[entryLength(sceneIndex)];

			stream.readFully(sceneData, 0, sceneData.length);
		} catch (Exception e) {
			log("scene");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();

				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Scene layout: 1-byte tile count and tile ids, 2-byte point count and shorts, 2-byte sprite
	 * count and sprite records. Returns the offset just past the records, where the group section
	 * starts.
	 */
	private static int parseScene() {
		int offset = 0;

		tileCount = readByte2(sceneData, offset);
		offset++;
		tileIds = new byte[tileCount];

		for (int i = 0; i < tileCount; i++) {
			tileIds[i] = readByte2(sceneData, offset);
			offset++;
		}

		pointCount = readInt2(sceneData, offset, 2);
		offset += 2;
		pointList = new short[pointCount];

		for (int i = 0; i < pointCount; i++) {
			pointList[i] = (short) readInt2(sceneData, offset, 2);
			offset += 2;
		}

		spriteCount = readInt2(sceneData, offset, 2);
		offset += 2;
		spriteOffsets = new int[spriteCount];
		spriteRects = new short[spriteCount * 4];
		spriteBoxes = new short[spriteCount * 4];

		for (int i = 0; i < spriteCount; i++) {
			spriteOffsets[i] = offset;
			// Rect and box fields sit at offsets 16 to 30 from the start of each record, two bytes
			// each.
			spriteRects[i * 4] = (short) readInt2(sceneData, offset + 12 + 3 + 1, 2);
			spriteRects[i * 4 + 1] = (short) readInt2(sceneData, offset + 14 + 3 + 1, 2);
			spriteRects[i * 4 + 2] = (short) readInt2(sceneData, offset + 16 + 3 + 1, 2);
			spriteRects[i * 4 + 3] = (short) readInt2(sceneData, offset + 18 + 3 + 1, 2);
			spriteBoxes[i * 4] = (short) readInt2(sceneData, offset + 20 + 3 + 1, 2);
			spriteBoxes[i * 4 + 1] = (short) readInt2(sceneData, offset + 22 + 3 + 1, 2);
			spriteBoxes[i * 4 + 2] = (short) readInt2(sceneData, offset + 24 + 3 + 1, 2);
			spriteBoxes[i * 4 + 3] = (short) readInt2(sceneData, offset + 26 + 3 + 1, 2);
			// Each record begins with a 2-byte length covering the bytes after the 16-byte header,
			// so the next record starts at offset + 16 + length.
			offset += 16 + readInt2(sceneData, offset, 2);

		}

		// Scene sprites take the first actor slots; actors added later are placed above them.
		actorCount = spriteCount;
		return offset;
	}

	private static void clearScene() {
		if (nextSceneId == 10) {
			hero = null;
		}

		tileCount = 0;
		tileIds = null;
		spriteCount = 0;
		pointCount = 0;
		pointList = null;
		spriteOffsets = null;
		spriteRects = null;

	}

	private static void clearGroups() {
		groupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupShapes = null;
		groupData = null;
	}

	/**
	 * Group layout: 1-byte count, then per group a 2-byte id, a 1-byte shape count and per shape a
	 * 2-byte id, a 1-byte length and length * 10 data bytes. A zero count only consumes the count
	 * byte and leaves the group arrays untouched.
	 */
	private static int parseGroups(int offset) {
		groupCount = readByte2(sceneData, offset);

		if (groupCount == 0)
			return offset + 1;

		offset++;
		groupIds = new short[groupCount];
		groupSizes = new short[groupCount];
		groupShapes = new short[groupCount][];
		groupData = new byte[groupCount][][];

		for (int i = 0; i < groupCount; i++) {
			groupIds[i] = (short) readShort2(sceneData, offset);
			offset += 2;

			byte shapeCount = (byte) readByte2(sceneData, offset);
			offset++;
			groupSizes[i] = (byte) shapeCount;
			groupShapes[i] = new short[shapeCount];
			groupData[i] = new byte[shapeCount][];

			for (int j = 0; j < shapeCount; j++) {
				groupShapes[i][j] = (short) readShort2(sceneData, offset);
				offset += 2;
				byte dataLength = (byte) readByte2(sceneData, offset);
				offset++;
				// Example: a length byte of 3 gives 30 data bytes for this shape.
				groupData[i][j] = new byte[dataLength * 10];
				readBytes(sceneData, offset, groupData[i][j]);
				offset += groupData[i][j].length;
			}
		}

		return offset;
	}

	public static void clearImages() {
		images = null;

		animations = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * Reads the entry count once to size animations and animFlags, then decodes each animation on
	 * first request. Later calls return the cached object.
	 */
	private static Animation loadAnimation(int animIndex) {
		DataInputStream stream = null;

		if (animations == null) {
			try {
				stream = openStream(Assets.paths[0]);
				animCount = stream.readShort();
				animations = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						resourceBuffer = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}
		}

		try {
			if (animations[animIndex] == null) {
				stream = openEntry(Assets.paths[0], animIndex);
				stream.readUnsignedShort();

				Animation animation = new Animation();
				animation.read(stream);
				animations[animIndex] = animation;

				animFlags[animIndex] = animation.flags;
			}
		} catch (Exception e) {
			log("anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animations[animIndex];
	}

	/**
	 * Sorts animIndices in place, so the caller's array order is changed. A single pass then reads
	 * the listed animations in file order.
	 */
	private static Animation[] loadAnimations(short[] animIndices) {
		DataInputStream stream = null;

		int n = animIndices.length - 1;
		for (int i = 0; i < animIndices.length - 1; i++)
			for (int j = 0; j < n - i; j++)
				if (animIndices[j] > animIndices[j + 1]) {
					short temp = animIndices[j];
					animIndices[j] = animIndices[j + 1];
					animIndices[j + 1] = temp;
				}

		// Tinh xen ke
		int[] temp = new int[animIndices.length];
		temp[0] = animIndices[0];
		for (int i = 0; i < temp.length - 1; i++)
			temp[i + 1] = animIndices[i + 1] - animIndices[i] - 1;
		try {
			stream = openStream(Assets.paths[0]);
			// When the tables already exist the index table is not skipped here, so the stream is
			// still positioned at the table rather than at the first body.
			if (animations == null) {
				animCount = stream.readShort();
				animations = new Animation[animCount];
				animFlags = new int[animCount];
				entryCount = animCount;
				resourceBuffer = new byte[entryCount * 6];
				stream.readFully(resourceBuffer, 0, entryCount * 6);
			}

			for (int i = 0; i < temp.length; i++) {
				// A gap of 0 means the next entry in the stream is the wanted one. For the first
				// element it also means index 0.
				if (temp[i] == 0) {
					if (animations[animIndices[i]] == null) {
						stream.readUnsignedShort();

						Animation animation = new Animation();
						animation.read(stream);
						animations[animIndices[i]] = animation;

						animFlags[animIndices[i]] = animation.flags;
					}
				}

				else if (temp[i] > 0) {
					for (int j = 0; j < temp[i]; j++) {
						stream.skip(stream.readUnsignedShort());
					}

					stream.readUnsignedShort();

					Animation animation = new Animation();
					animation.read(stream);
					animations[animIndices[i]] = animation;

					animFlags[animIndices[i]] = animation.flags;
				}

			}

		} catch (Exception e) {
			log(e.toString() + "anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}
		return animations;
	}

	/**
	 * Images are filled in only for animations with bit 0 of flags clear. Each sprite and visible
	 * actor using this animation then receives a fresh per-frame image array.
	 */
	private static void loadAnimImages(int animIndex, boolean fromResources) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}

		Animation animation = animations[animIndex];

		if ((animation.flags & 1) == 0) {
			for (int f = 0; f < animation.frames.length; f++) {
				int imageId = animation.frames[f];

				if (images[imageId] == null) {
					if (fromResources) {
						DataInputStream stream = null;

						try {
							stream = openEntry("/ai.bin", imageId);

							int dataLength = (int) stream.readUnsignedShort();
							byte[] imageData = new byte[dataLength];
							// A single read call may return fewer bytes than dataLength.
							stream.read(imageData);
							images[imageId] = Image.createImage(imageData, 0, imageData.length);

						} catch (Exception e) {
						} finally {
							if (stream != null) {
								try {
									stream.close();
									resourceBuffer = null;
									System.gc();
								} catch (IOException e) {
								}
							}
						}
					} else {
						try {
							images[imageId] = loadImage(
									replaceDelimited("/" + ImageNames.names[imageId], ".png", ".dat"));
						} catch (Exception e) {
							log("   error animation image");
						}
					}
				}
			}

			for (int i = 0; i < actorCount; i++) {
				if (sprites[i] != null && sprites[i].animation != null && sprites[i].animIndex == animIndex) {
					sprites[i].images = new Image[animation.frames.length];

					for (int f = 0; f < animation.frames.length; f++)
						sprites[i].images[f] = images[animation.frames[f]];
				}
			}

			for (int i = 0; i < visibleCount; i++) {
				if (visibleActors[i] != null && visibleActors[i].animation != null
						&& visibleActors[i].animIndex == animIndex) {
					visibleActors[i].images = new Image[animation.frames.length];

					for (int f = 0; f < animation.frames.length; f++)
						visibleActors[i].images[f] = images[animation.frames[f]];
				}
			}

		}
	}

	/**
	 * Replaces every occurrence of the search text. Example: "/a.png" becomes "/a.dat".
	 */
	private static String replaceDelimited(String word, String searchDelimiter, String replacementDelimiter) {
		ObjectList strings = splitString(word, searchDelimiter);
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < strings.size; i++) {
			result.append(strings.get(i));
			if (i != strings.size - 1)
				result.append(replacementDelimiter);
		}

		log(result.toString());
		return result.toString();
	}

	private static ObjectList splitString(String input, String delimiter) {
		ObjectList list = new ObjectList();
		String data = input;
		String token = null;

		while (data.indexOf(delimiter) != -1) {
			token = data.substring(0, data.indexOf(delimiter));
			data = data.substring(data.indexOf(delimiter) + delimiter.length());
			list.add(token);
		}

		list.add(data);
		return list;
	}

	/**
	 * The file holds a 4-byte length and the image bytes without the PNG signature; the signature
	 * is put back in front before decoding.
	 */
	private static Image loadImage(String filePath) {
		int index = 0;
		byte[] imageData = null;
		DataInputStream dis;

		try {
			InputStream is = "".getClass().getResourceAsStream(filePath);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			imageData = new byte[size + pngSignature.length];
			for (int i = 0; i < pngSignature.length; i++) {
				imageData[i] = pngSignature[i];
			}
			for (int i = 0; i < size; i++) {
				imageData[i + pngSignature.length] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			log(e.toString() + "Bản Chữ Hình Thêm Tái Sai Lầm" + filePath);
		}
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Drops the shared images of every frame and marks each sprite with this animation with flag
	 * 16, which collectVisible then excludes from drawing.
	 */
	public static void releaseAnimImages(int animIndex) {
		if (animations == null)
			return;

		Animation animation = animations[animIndex];

		for (int imageId = 0; imageId < animation.frames.length; imageId++) {
			int imageIndex = animation.frames[imageId];
			images[imageIndex] = null;

			for (int i = 0; i < actorCount; i++) {
				if (sprites[i].animIndex == animIndex) {
					sprites[i].setFlag(16, true);
					sprites[i].images = null;
				}
			}
		}

		System.gc();
	}

	public static Image getCachedImage(int imageIndex) {
		if (imageCache[imageIndex] == null) {
			try {
				imageCache[imageIndex] = loadImage(
						replaceDelimited(Assets.paths[imageIndex], ".png", ".dat"));
			} catch (Exception e) {
				log("!!! " + Assets.paths[imageIndex]);
			}
		}

		return (Image) imageCache[imageIndex];
	}

	/**
	 * Clears only the first slot holding this image.
	 */
	private static void removeCachedImage(Image image) {
		if (image == null)
			return;

		for (int i = 0; i < imageCache.length; i++) {
			if (image.equals(imageCache[i])) {
				imageCache[i] = null;
				return;
			}
		}
	}

	public static void clearCachedImage(int imageIndex) {
		imageCache[imageIndex] = null;

	}

	private static void resetActors() {
		visibleCount = 0;
		actorCount = 0;

		for (int i = 0; i < actorCapacity; i++) {
			sprites[i].reset();
			sprites[i].images = null;
			sprites[i].listIndex = -1;
		}
	}

	/**
	 * Actors are handed out downwards from the top of the array, so freeIndex starts at the
	 * capacity.
	 */
	private static void allocActors() {
		visibleCount = 0;
		actorCount = 0;
		sprites = new Sprite[actorCapacity];
		visibleActors = new Sprite[actorCapacity];

		for (int i = 0; i < actorCapacity; i++) {
			sprites[i] = new Sprite();
			sprites[i].listIndex = -1;
		}

		freeIndex = actorCapacity;
		pendingSpriteCount = 0;
	}

	/**
	 * An active actor takes the next free slot from the top of the array. An inactive one is a
	 * separate object that only records the current freeIndex. Both load the animation and its
	 * images first.
	 */
	public static Sprite createActor(int type, int row, boolean active) {
		Sprite sprite;

		loadAnimation(type);
		loadAnimImages(type, false);

		if (active) {
			freeIndex--;

			sprite = sprites[freeIndex].init(freeIndex, type, row);
			sprites[freeIndex].activate();
			pendingSpriteCount++;
		} else {
			sprite = new Sprite();
			sprite.init(freeIndex, type, row);
		}

		return sprite;
	}

	private static void swapActors(Sprite[] actors, int index1, int index2) {
		Sprite temp = actors[index2];
		actors[index2] = actors[index1];
		actors[index1] = temp;
	}

	public static Sprite findActorById(int id) {
		for (int i = 0; i < sprites.length; i++) {
			if (id == sprites[i].id) {
				return sprites[i];
			}
		}

		return null;
	}

	/**
	 * Scene-defined slots below spriteCount are reset in place and keep their index, marked with
	 * flag 28. Higher slots are moved toward the end and the count is reduced.
	 */
	private static void removeActor(int index) {
		if (index < spriteCount) {
			int id = index;

			sprites[index].reset();
			sprites[index].listIndex = id; // Da khoi tao lai
			sprites[index].setFlag(28, true);

		} else {
			for (int i = index; i < actorCount; i++) {
				if (index < actorCount && sprites[i].listIndex > -1) {
					sprites[i + 1].listIndex--;
					sprites[i].listIndex = -1;

					sprites[i].reset();
					Sprite temp = sprites[i + 1];
					sprites[i + 1] = sprites[i];
					sprites[i] = temp;
				}
			}

			actorCount--;
		}

		updateVisible();
	}

	/**
	 * An actor is listed only if it is in use, has neither flag 16 nor flag 64, and has an
	 * animation whose bit 0 is clear.
	 */
	private static void collectVisible(int index) {
		Sprite actor = sprites[index];
		if (actor.listIndex > -1) {
			if (!actor.hasFlag(16 | 64)) {
				if (actor.animation != null && (actor.animation.flags & 1) == 0) {
					visibleActors[visibleCount] = actor;
					visibleCount++;
				}
			}
		}
	}

	public static void updateVisible() {
		visibleCount = 0;
		for (int i = 0; i < actorCount; i++) {
			collectVisible(i);
		}
	}

	private static void log(String message) {
		System.out.println(message);
	}

	// doc thi FILE
	private static DataInputStream openStream(String filePath) {
		return new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
	}

	// Mo file goi va nhay toi muc index
	private static DataInputStream openEntry(String filePath, int index) throws Exception {
		DataInputStream stream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));

		entryCount = stream.readUnsignedShort();
		resourceBuffer = new byte[entryCount * 6];
		stream.readFully(resourceBuffer, 0, entryCount * 6);

		int h = 0;
		int k = 0;
		// A redirect of -1 means the entry's own slot is used; any other value makes the entry
		// share the data of slot s instead.
		short s = (short) readInt2(resourceBuffer, index * 6 + 4, 2);

		if (s == -1) {
			if (index > 0) {
				// The start of entry n is the end offset of entry n-1; entry 0 starts at 0.
				// Example: ends 40 and 95 give entry 1 bytes 40 to 95.
				k = readInt2(resourceBuffer, (index - 1) * 6, 4);
				h = index - 1;
			}

			// A previous end of -1 walks further back until a real offset is found, so empty slots
			// inherit the start of the last filled one.
			while (k == -1) {
				k = readInt2(resourceBuffer, h * 6, 4);
				h--;
			}
		} else {
			if (s > 0) {
				k = readInt2(resourceBuffer, (s - 1) * 6, 4);
				h = s - 1;
			}
			while (k == -1) {
				k = readInt2(resourceBuffer, h * 6, 4);
				h--;
			}

		}

		// The skip is counted from just after the index table, so stored offsets are relative to
		// the first entry body.
		stream.skip(k);

		return stream;
	}

	// Kích thước File
	private static int entryLength(int index) {
		int k = 0;

		if (index > 0) {
			k = readInt2(resourceBuffer, (index - 1) * 6, 4);
		}

		int i = readInt2(resourceBuffer, index * 6, 4);
		return i - k;
	}

	// Doc so nguyen big-endian dai len byte
	public static final int readInt2(byte[] data, int start, int len) {
		int r = 0;
		for (int i = 0; i < len; i++) {
			// Big-endian: each earlier byte is shifted 8 bits further left. Example: bytes 0x01
			// 0x2C with len 2 give 300. With len 4 the result may be negative.
			r |= ((data[start + i] & 0xff) << ((len - i - 1) << 3));
		}

		return r;
	}

	public static short readShort2(byte[] data, int start) {
		// The high byte keeps its sign, so 0xFF 0xFE reads as -2.
		short r = (short) (data[start] << 8);

		r += (data[start + 1] & 0xff);

		return r;
	}

	/**
	 * Sign-extended, so counts stored here above 127 come back negative.
	 */
	public static byte readByte2(byte[] data, int start) {
		return (byte) data[start];
	}

	private static byte[] readBytes(byte[] src, int start, byte[] dest) {
		System.arraycopy(src, start, dest, 0, dest.length);
		return dest;
	}

	// Am Thanh
	private static void loadSound(int soundIndex) {
		if (players[soundIndex] == null) {
			DataInputStream stream = null;

			try {
				stream = openEntry(Assets.paths[64], soundIndex);

				byte[] soundData = new byte[entryLength(soundIndex)];
				stream.readFully(soundData);

				InputStream soundStream = new ByteArrayInputStream(soundData);

				players[soundIndex] = Manager.createPlayer(soundStream, "audio/midi");
				players[soundIndex].realize();

				soundStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						resourceBuffer = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}

			lastPlayTime = System.currentTimeMillis();
		}
	}

	private static void playSound(int soundIndex, int loopCount) {
		if (soundIndex < 0)
			return;

		currentSlot = loopCount;
		currentIndex = soundIndex;

		// Sounds play only when cursorActive is set and the canvas is not hidden; the index and
		// loop count are still recorded so the sound can be restarted later.
		if (cursorActive == true && !isHidden) {
			if (players == null) {
				try {
					// Opening entry 0 fills entryCount, which sizes the player table to one slot
					// per sound.
					DataInputStream dis = openEntry(Assets.paths[64], 0);
					dis.close();
					players = new Player[entryCount];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			loadSound(soundIndex);

			if (players[soundIndex] == null || players[soundIndex].getState() == Player.STARTED)
				pauseSound();

			try {
				long currentTime = System.currentTimeMillis();
				// Waits 100 ms when the last load happened less than 100 ms ago.
				if (currentTime - lastPlayTime < 100) {
					Thread.sleep(100);
				}

				currentSlot = loopCount;
				currentIndex = soundIndex;
				players[soundIndex].setLoopCount(loopCount);

				int volumeLevel = cursorLevel;

				// Volume scales in steps of 12 per cursorLevel, so level 8 gives 96.
				setVolume(volumeLevel * 12, players[soundIndex]);
				players[soundIndex].start();

			} catch (Exception e) {
				log("pSd");
			}
		}
	}

}
