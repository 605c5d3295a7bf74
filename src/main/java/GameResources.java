/*
 * Loads the game's text, images, sprites, MIDI tracks and menu data, and paints a loading screen
 * whose bar grows as each load step raises loadProgress toward loadTotal. Static tables map ids to
 * image paths, zoo object files by category, MIDI track names and six-value layout entries. Music
 * keeps a single static Player; playMidi stops the previous one before starting another. A CRC-32
 * table built at class load lets tintRed and tintBlue recolor a copy of PNG bytes and rewrite the
 * palette chunk's checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameResources extends Component
{

	/**
	 * Strings.
	 */
	public static String[] texts;

	/**
	 * Image file names.
	 */
	public static String[] imagePaths =
	{
		"/zzz.png", "/cross.png", "/header.png",

		"/uinormal.png", "/uiselect.png",
				"/uiphoto.png", "/uiterrain.png", "/uicallkeeper.png",

		"/uianimal.png", "/uifence.png", "/uitree.png",
				"/uistone.png", "/zoologo.png",

		"/tiles0.png", "/tiles1.png", "/bubble.png", "/hand.png",
				"/clock.png", "/pointer.png",

		"/uibathe.png", "/uiclean.png", "/uifeed.png",
				"/uiheal.png", "/uiinfo.png", "/uiplay.png", "/uilist.png",

		"/icons.png", "/bathe.png", "/dust.png", "/fly.png",
				"/handcross.png", "/arrow.png",

		"/female.png", "/male.png",

		"/uiexclamation.png", "/baby.png", "/flash.png",

		"/lock.png", "/photoempty.png", "/photoicon.png",
				"/extra.png", };

	/**
	 * 26 entries, one per command id, parallel to commandTypes.
	 */
	public static int[] commandLabelIds =
	{	-1, -1, 99, 100, 98, // 5
		99, 100, 97, 95, 103, // 10
		96, -1, 105, 106, 101, // 15
		102, 104, 107, 112, 113, // 20
		109, 108, 110, 111, 114, // 25
		-1};

	public static int[] commandTypes =
	{	4, 4, 4, 4, 4, // 5
		4, 4, 4, 4, 4, // 10
		4, 4, 4, 4, 4, // 15
		4, 4, 4, 4, 4, // 20
		4, 4, 4, 4, 4, // 25
		4};

	/**
	 * Zoo object file names, by category.
	 */
	public static String[][] zooFiles =
	{	new String[]
		{	"/Poo.zoo"},

		new String[]
		{	"/BengalTiger.zoo", "/Cheetah.zoo", "/Chimpanzee.zoo",
			"/Giraffe.zoo", "/GiantPanda.zoo", "/BlackRhinoceros.zoo",
			"/LowlandGorilla.zoo", "/AfricanElephant.zoo", },

		new String[]
			{"/BambooTree.zoo", "/RainforestFern.zoo", "/ThornBush.zoo",
					"/UmbrellaAcacia.zoo", "/ElephantEarTree.zoo",
					"/OrchidTree.zoo", "/MangroveFern.zoo", "/SmallRocks.zoo",
					"/StoneRuin.zoo",},

		new String[]
		{	"/StrongFence.zoo", "/MediumFence.zoo", "/SmallFence.zoo"},

		new String[]
		{	"/Ball.zoo", "/RubberDucky.zoo", "/Teddy.zoo", "/Bone.zoo"},

		new String[]
		{	"/Meat.zoo", "/FruitLeaves.zoo", "/BambooShoots.zoo"},

		new String[]
		{	"/Sign.zoo"}, };

	/**
	 * MIDI track names.
	 */
	public static String[] midiNames =
	{	"menu", "happy", "ultrahappy", "sadicon", "event", "placeobj",
			"removeobj", "changesel", "confirm", "loveheart"};

	/**
	 * Layout data, six values per entry.
	 */
	public static short[] layoutData =
	{	0, 57, 11, 8, -3, -8, // 0
				0, 38, 9, 10, -4, -2, // 1
				0, 48, 9, 9, -4, 0, // 2
				9, 48, 9, 9, -4, 0, // 3
				18, 48, 9, 9, -4, -3, // 4
				16, 0, 12, 12, 0, 0, // 5
				0, 65, 7, 7, -5, -5, // 6
				7, 65, 7, 7, -5, -5, // 7
				11, 57, 9, 8, -3, -5, // 8
				14, 65, 7, 7, -5, -5, // 9
				21, 65, 7, 7, -5, -5, // 10
				20, 57, 9, 8, -5, -4, // 11
				0, 14, 12, 12, -2, -2, // 12
				9, 38, 10, 9, -3, -4, // 13
				12, 14, 12, 12, -2, -2, // 14
				19, 38, 10, 9, -3, -3, // 15
				0, 0, 16, 14, 0, 0, // 16
				12, 26, 16, 10, 0, 0, // 17
				0, 26, 12, 12, 0, 0 // 18
		};

	/**
	 * Every value lies in 0..18, the range of the 19 six-value entries in layoutData.
	 */
	public static byte[][] groupIndexes =
	{	new byte[]
		{	5}, (new byte[]
		{	18}), (new byte[]
		{	16}), (new byte[]
		{	17}), (new byte[]
		{	0, 1, 2, 3, 4}), (new byte[]
		{	6, 7, 8, 9, 10, 11}), (new byte[]
		{	12, 13, 14, 15}), };

	/**
	 * loadResource and loadSprite count a step before trying the load, so the bar advances even
	 * when a load fails; loadMidis counts only after a track is read.
	 */
	private int loadProgress;

	/**
	 * Starts at 1 because paint divides by it.
	 */
	public int loadTotal = 1;

	/**
	 * While true, loadResource returns null without loading or counting.
	 */
	private boolean stopped;

	public static byte[][] midiData;

	/**
	 * The currently playing MIDI player (only one).
	 */
	public static Player player;

	/**
	 * Track number. -1 means stopped playing.
	 */
	public static int currentTrack = -1, savedTrack = -1;

	/**
	 * [resource] [sprites in the resource]
	 */
	public static Sprite[][] sprites;

	/**
	 * paint casts this to Image, so it must hold an Image or null.
	 */
	public static Object logo;

	/**
	 * Loads all MIDI tracks.
	 */
	public final void loadMidis()
	{
		// Any exception stops the loop, leaving later tracks null; the exception is dropped.
		try
		{
			midiData = new byte [10][];

			for (int n = 0; 10 > n; n++)
			{
				midiData[n] = RecordStoreHelper.readAllBytes ("/" + midiNames[n] + ".mid");
				loadProgress++;
				visible = false;
			}
		}
		catch (Exception ex)
		{
		}
		;
	}

	public static final void playMidi (int track)
	{
		if (0 == ZooMIDlet.musicOn)
			return;

		// Negative tracks are ignored, and track 0 is not restarted while it already plays; any
		// other track restarts even if it is current.
		if (0 > track || track == currentTrack && track == 0)
			return;

		try
		{
			// Stopping first keeps only one Player alive; it also sets currentTrack to -1, which
			// the assignment below replaces.
			stopMidi();
			player = Manager.createPlayer (new ByteArrayInputStream (midiData[track]), "audio/midi");

			// A loop count of -1 makes the MMAPI player repeat track 0 without end.
			if (0 == track)
				player.setLoopCount (-1);

			player.start();
		}
		catch (Exception ex)
		{}
		;

		// Set even when creating or starting the player failed.
		currentTrack = track;
	}

	/**
	 * Stores the playing track in savedTrack before stopping it.
	 */
	public static final void rememberTrack()
	{
		savedTrack = currentTrack;
		stopMidi();
	}

	public static final void stopMidi()
	{
		try
		{
			if (null != player)
			{
				// Releases the player's resources, then closes it; any exception is ignored and
				// currentTrack still becomes -1.
				player.deallocate();
				player.close();
			}

			player = null;
		}
		catch (Exception ex)
		{
		}
		;

		currentTrack = -1;
	}

	public static final void vibrate()
	{
		if (0 == ZooMIDlet.vibrationOn)
			return;

		try
		{
			// Vibrates for 100 ms; catching Throwable keeps a failing platform call from reaching
			// the caller.
			ZooMIDlet.display.vibrate (100);
		}
		catch (Throwable t)
		{
		}
	}

	public GameResources()
	{
		// Command 8 is the right command, which onCommand turns into display state 15.
		rightCommand = 8;
	}

	private final Object loadResource (String fileName)
	{
		if (stopped)
			return null;

		loadProgress++;

		// The repaint after each load lets the bar redraw between steps.
		Object o = RecordStoreHelper.loadImage (fileName);
		visible = false;
		display.flushRepaint();

		return o;
	}

	public final void paint (Painter pt)
	{
		// The bar box is the font height plus 8, placed 24 px above the bottom; with a 208 px
		// screen and 12 px font, boxHeight is 20 and boxY is 164.
		int boxHeight = 8 + Painter.fontHeight (4);
		int boxY = display.screenHeight - boxHeight - 4;
		boxY -= 20;

		// Draw load image.
		if (null != Painter.getImage (12))
		{
			// Image 12 comes from imagePaths[12] and is drawn only once loadImage(12) has stored
			// it.
			pt.drawImage (12, display.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);

			if (null != logo)
			{
				int top = 2 + Painter.heightOf (12);
				// Centers the logo between the image bottom and the bar top; the shift applies to
				// the whole difference, so top 40, boxY 164 and height 60 give 40 + 32 = 72.
				int logoY = top + (boxY - top - ((Image) logo).getHeight() >> 1);

				pt.drawImage (logo, display.screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// The bar and its text are drawn only while loading is unfinished.
		if (loadProgress < loadTotal)
		{
			int barWidth = display.screenWidth - 8;

			int y = boxY + (boxHeight - Painter.fontHeight (4) >> 1);

			pt.setColor (0x404040);

			// Dark top and left edges with light bottom and right edges give a sunken border.
			pt.fillRect (4, boxY, barWidth, 1);
			pt.fillRect (4, boxY, 1, boxHeight);

			pt.setColor (0xc0c0c0);

			pt.fillRect (4, boxY + boxHeight - 1, barWidth, 1);
			pt.fillRect (4 + barWidth - 1, boxY, 1, boxHeight);

			// Scales progress to the inner width; a 176 px screen gives barWidth 168, and 10 of 40
			// steps give 41 px.
			final int progressWidth = loadProgress * (barWidth - 4) / loadTotal;

			boxY += 2;
			boxHeight -= 6;

			pt.setColor (0xc0c0c0);
			pt.drawRect (6, boxY, progressWidth, boxHeight);

			pt.setColor (0x404040);
			pt.drawRect (6 + 1, 1 + boxY, progressWidth, boxHeight);

			pt.setColor (0x808080);
			pt.fillRect (6 + 1, 1 + boxY, progressWidth, boxHeight);

			pt.drawString (4, 0xffffff, getString (115), display.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Returns null when Sprite.load throws.
	 */
	public final Sprite loadSprite (String filename, int offset)
	{
		Sprite spr = null;

		try
		{
			loadProgress++;
			spr = Sprite.load (filename, offset);
			visible = false;
		}
		catch (Exception ex)
		{

		}

		return spr;
	}

	/**
	 * The file holds a two-byte little-endian count followed by NUL-terminated strings; bytes 03
	 * 00 mean three strings. Any exception leaves texts partly filled or as it was.
	 */
	public static final void loadStrings (int language)
	{
		try
		{
			String fileName = null;

			if (0 == language)
				fileName = "english.str";
			else if (1 == language)
				fileName = "french.str";
			else if (2 == language)
				fileName = "italian.str";
			else if (3 == language)
				fileName = "spanish.str";
			else if (4 == language)
				fileName = "german.str";

			byte[] stringData = RecordStoreHelper.readAllBytes (fileName);
			int stringCount = (stringData[0] & 0xff) + ((stringData[1] & 0xff) << 8);

			texts = new String [stringCount];

			for (int pos = 2, stringIndex = 0; stringIndex < stringCount; stringIndex++)
			{
				// Each string is searched for its terminator over at most 5000 bytes.
				for (int n = 0; 5000 > n; n++)
				{
					if (0 == stringData[n + pos])
					{
						// Decodes with the platform's default character encoding.
						texts[stringIndex] = new String (stringData, pos, n);

						pos += n + 1;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	public static final String getString (int id)
	{
		// Requires loadStrings to have run; no bounds check is made.
		return texts[id];
	}

	public final void loadImage (int id)
	{
		try
		{
			{
				// The image is stored at the same index as its path in imagePaths.
				Painter.images[id] = loadResource (imagePaths[id]);
			}
		}
		catch (Exception ex)
		{

		}
	}

	public final void onCommand (int id)
	{
		switch (id)
		{
		case 8:
			display.setState (15);
			break;
		}
	}

	public static final int layoutX (short[] layout, int index)
	{
		// Shifts compute index times 6 and offset 2 picks the entry's third value; index 1 of
		// layoutData reads element 8, value 9. layoutY takes offset 3, element 9, value 10.
		return (int) layout[(index << 2) + (index << 1) + 2];
	}

	public static final int layoutY (short[] layout, int index)
	{
		return (int) layout[(index << 2) + (index << 1) + 3];
	}

	// ================================================================
	// THINGS RELATED TO BINARY DATA TRANSFORMATION.
	// ================================================================

	private static final long readUint32 (final byte[] data, int pos)
	{
		int firstByte, secondByte, thirdByte, fourthByte;
		int r;
		long value;

		firstByte = data[pos++];
		secondByte = data[pos++];
		thirdByte = data[pos++];
		fourthByte = data[pos];

		if (firstByte < 0)
			firstByte += 256;

		if (secondByte < 0)
			secondByte += 256;

		if (thirdByte < 0)
			thirdByte += 256;

		if (fourthByte < 0)
			fourthByte += 256;

		// Big-endian; the value is built in an int before widening, so results of 2^31 or more
		// come out negative.
		r = (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte);
		value = r;

		return value;
	}

	public static final int[] crcTable = new int [256];

	static
	{
		// Exponents of the CRC-32 generator polynomial; each sets bit 31 minus the exponent,
		// giving the reversed-bit form used by the byte-at-a-time table below.
		final byte[] polynom =
		{	0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};

		int tmp = 0;

		for (int n = 0; 14 > n; n++)
			tmp |= 1 << 31 - polynom[n];

		for (int n = 0, val = 0; 256 > n; n++)
		{
			val = n;

			for (int i = 0; 8 > i; i++)
			{
				// Masking off the sign bit makes the arithmetic shift act as an unsigned shift.
				final int shifted = (val >> 1) & (Integer.MAX_VALUE);

				// The low bit is tested before the shift.
				val = 0 != (val & 1) ? tmp ^ shifted : shifted;
			}

			crcTable[n] = val;
		}
	}

	public static int crc;

	/**
	 * Callers must reset, update with each byte, then read getCrc, which inverts the register as
	 * CRC-32 requires.
	 */
	public static final void resetCrc()
	{
		crc = 0xffffffff;
	}

	public static final int getCrc()
	{
		return (int) ((~crc) & 0xffffffff);
	}

	public static final void updateCrc (final byte data)
	{
		// The mask after the signed shift keeps the upper byte empty, as an unsigned shift would.
		crc = crcTable[(crc ^ data) & 0xff] ^ ((crc >> 8) & (0xffffff));
	}

	public static final void updateCrcRange (final byte[] data, final int start, final int len)
	{
		for (int n = 0; len > n; n++)
			updateCrc (data[start + n]);
	}

	/**
	 * Skips the 8-byte PNG signature and the first chunk (length, type, data and CRC, 12 plus
	 * size), then takes the second chunk as the palette; a 13-byte first chunk puts the palette
	 * header at 33 and its data at 41. Returns the data start and length.
	 */
	private static final int[] findPaletteChunk (final byte[] data)
	{
		int pos = 8, size;

		size = (int) readUint32 (data, pos);

		pos += 12 + size;

		size = (int) readUint32 (data, pos);
		pos += 8;

		return new int []
		{	pos, size};
	}

	private static final void writeCrc (final byte[] data, final int start, final int size)
	{
		resetCrc();
		// The CRC covers the 4-byte chunk type before the data plus the data, and is written
		// big-endian right after the data.
		updateCrcRange (data, start - 4, 4 + size);

		final int crc = getCrc();

		int a, b, c, d;

		a = (crc >> 24) & 0xff;
		b = (crc >> 16) & 0xff;
		c = (crc >> 8) & 0xff;
		d = crc & 0xff;

		if (127 < a)
			a += 256;

		if (127 < b)
			b += 256;

		if (127 < c)
			c += 256;

		if (127 < d)
			d += 256;

		data[start + size + 0] = (byte) a;
		data[start + size + 1] = (byte) b;
		data[start + size + 2] = (byte) c;
		data[start + size + 3] = (byte) d;
	}

	public static final byte[] tintRed (final byte[] data)
	{
		// Works on a copy, so the input bytes stay unchanged.
		final int[] chunk = findPaletteChunk (data);
		final int pos = chunk[0], size = chunk[1];
		final byte[] buf = new byte[data.length];

		System.arraycopy (data, 0, buf, 0, data.length);

		int r, g, b;

		{
			final byte[] copy = buf;

			for (int n = 0; n < size; n += 3)
			{
				r = copy[pos + n + 0] & 0xff;
				g = copy[pos + n + 1] & 0xff;
				b = copy[pos + n + 2] & 0xff;

				// Each palette color becomes red of sum/9 + 170 with green and blue of sum/9; gray
				// (90,90,90) gives (200,30,30). The largest sum, 765, gives exactly 255.
				r += g + b;
				r /= 9;

				g = r;
				b = r;

				g += 170;

				if (255 < g)
					g = 255;

				if (255 < b)
					b = 255;

				g -= 255 < g ? 256 : 0;
				b -= 255 < b ? 256 : 0;
				r -= 255 < r ? 256 : 0;

				copy[pos + n + 0] = (byte) g;
				copy[pos + n + 1] = (byte) b;
				copy[pos + n + 2] = (byte) b;
			}

			// Recomputes the chunk CRC so it matches the changed palette bytes.
			writeCrc (buf, pos, size);
			return buf;
		}
	}

	public static final byte[] tintBlue (final byte[] data)
	{
		final int[] chunk = findPaletteChunk (data);
		final int pos = chunk[0], size = chunk[1];
		final byte[] buf = new byte[data.length];
		System.arraycopy (data, 0, buf, 0, data.length);

		int r, g, b;

		{
			final byte[] copy = buf;

			for (int n = 0; n < size; n += 3)
			{
				r = copy[pos + n + 0] & 0xff;
				g = copy[pos + n + 1] & 0xff;
				b = copy[pos + n + 2] & 0xff;

				// Each color becomes red and green of sum/6 and blue of sum/6 + 127; gray
				// (90,90,90) gives (45,45,172), and at most 254 for blue.
				r += g + b;
				r /= 6;

				g = r;
				b = r;

				b += 127;

				if (255 < g)
					g = 255;

				if (255 < b)
					b = 255;

				g -= 255 < g ? 256 : 0;
				b -= 255 < b ? 256 : 0;
				r -= 255 < r ? 256 : 0;

				copy[pos + n + 0] = (byte) r;
				copy[pos + n + 1] = (byte) r;
				copy[pos + n + 2] = (byte) b;
			}

			writeCrc (buf, pos, size);
			return buf;
		}
	}

	public static final void loadMenuData (final MenuScreen menu)
	{
		try
		{
			// Reads nine menus, each a count byte followed by that many int and byte pairs; any
			// exception stops reading, leaving later menus unset.
			final DataInputStream stream = RecordStoreHelper.openResource ("/menu.dat");

			for (int n = 0; 9 > n; n++)
			{
				final int suboptionCount = stream.readByte();
				final int[] suboptions = new int[suboptionCount];
				final byte[] suboptionStates = new byte[suboptionCount];

				for (int m = 0; suboptionCount > m; m++)
				{
					suboptions[m] = stream.readInt();
					suboptionStates[m] = stream.readByte();
				}

				menu.setMenu (n, suboptions, suboptionStates);
			}

			stream.close();
		}
		catch (Exception ex)
		{

		}
	}

}
