/*
 * Decodes a whole GIF held as a byte array into a linked list of full-canvas ARGB_4444 bitmaps,
 * normally on its own thread through run(). The parse reads the header, the logical screen and the
 * global color table, then loops over extensions and image blocks. Graphic-control values wait in
 * fields until the next image uses them. Each image is LZW-decoded to palette indices, drawn over
 * the previous canvas according to the prior frame's disposal method, and appended as a GifFrame.
 * The LockCallback hears onResult(true, frameCount) after each frame and a final result with id
 * -1.
 */
package com.evteria.walisms.ui.components;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GifDecoder extends Thread {
    /**
     * Status codes. STATUS_FINISHED marks a completed decode, and getNextFrame relies on it to
     * wrap back to the first frame.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    private static final int STATUS_OPEN_ERROR = 2;
    private static final int STATUS_FINISHED = -1;

    /**
     * Size of the LZW string table; GIF codes never exceed 12 bits, so 4096 entries cover every
     * code.
     */
    private static final int MAX_STACK_SIZE = 4096;
    public int width;
    public int height;

    /**
     * Canvas size peeked from the header by the constructor; getWidth and getHeight return it
     * until the decoded size is known.
     */
    private int defaultWidth;
    private int defaultHeight;
    private byte[] rawData;
    private boolean hasGlobalColorTable;
    private boolean interlace;

    private boolean hasLocalColorTable;
    private int loopCount;
    private int disposalMethod;
    private int lastDisposal;
    private boolean transparencyFlag;
    private int delay;
    private int transparentIndex;
    private int blockSize;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private int lastBgColor;
    private int globalColorTableSize;
    private int localColorTableSize;
    private int pixelAspect;
    private int frameCount;
    private int status;
    private int bgIndex;
    private int bgColor;
    /**
     * Table for the frame being decoded: the local table when the image has one, otherwise the
     * global table.
     */
    private int[] activeColorTable;
    private int[] globalColorTable;
    private int[] localColorTable;
    private Bitmap currentImage;
    /**
     * Last finished canvas, which renderFrame copies as the base for the next frame.
     */
    private Bitmap previousFrame;
    /**
     * LZW work arrays, allocated once and reused for every frame: a prefix code and a suffix byte
     * per table entry, a pixel stack that reverses each expanded string, and the per-frame index
     * buffer.
     */
    private short[] prefixes; 
    private byte[] indexPixels; 
    private byte[] suffixes; 
    private byte[] pixelStack; 
    private byte[] block;
    private InputStream input;
    /**
     * Head of the frame list; readImage appends at the tail and release walks it to recycle the
     * bitmaps.
     */
    private GifFrame firstFrame;
    /**
     * Cursor and first-call flag used by getNextFrame.
     */
    private GifFrame currentFrameNode = null;
    private boolean startedIterating = false;
    private LockCallback listener;

    /**
     * Only stores the data and callback; decoding starts when run() executes.
     */
    public GifDecoder(byte[] data, LockCallback callback) {
        super();
        this.loopCount = 1;
        this.block = new byte[256];
        this.blockSize = 0;
        this.disposalMethod = 0;
        this.lastDisposal = 0;
        this.transparencyFlag = false;
        this.delay = 0;
        this.listener = null;
        this.rawData = null;
        this.rawData = data;
        this.listener = callback;
        // logical screen size from the header, little endian
        if (this.rawData.length > 10) {
            // Example: bytes 6 and 7 holding 0x40 and 0x01 give 0x0140, which is 320. Arrays of
            // ten bytes or fewer leave both defaults at zero.
            this.defaultWidth = ((this.rawData[7] & 0xff) << 8) | (this.rawData[6] & 0xff);
            this.defaultHeight = ((this.rawData[9] & 0xff) << 8) | (this.rawData[8] & 0xff);
        }
    }

    /**
     * Reads of RGB triples in a single read call and packs each into an opaque ARGB int, so
     * 255,0,0 becomes 0xFFFF0000. The result always has 256 slots, so any byte-sized pixel index
     * stays in bounds even for a small table; slots past of stay 0 and render as see-through. A
     * short read, including -1 at end of stream, sets the format-error status and returns null.
     */
    private int[] readColorTable(int of) {
        int n;
        int p = 3 * of;
        byte[] colorTable = new byte[p];
        int count = 0;

        try {
            n = this.input.read(colorTable);
            count += n;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        if (count < p) {
            this.status = 1;
        } else {
            int[] dest = new int[256];
            int k = 0;

            for (int i = 0; i < of; ++i) {
                int r = colorTable[k++] & 255;
                int g = colorTable[k++] & 255;
                int b = colorTable[k++] & 255;
                dest[i] = (255 << 24 | r << 16 | g << 8 | b);
            }
            return dest;
        }

        return null;
    }

    /**
     * Builds the full-canvas bitmap for the frame just decoded. It starts from the previous canvas
     * when the prior frame's disposal keeps or clears it, blanks the prior rectangle for disposal
     * 2, then writes this frame's indices through the active table, clipped to the canvas.
     */
    private void renderFrame() {
        int[] dest = new int[width * height];
        if (lastDisposal > 0) {
            // Disposal 3 restores an older frame. frameCount already includes the current frame,
            // so with frameCount 4, n is 2 and frame index 1 becomes the base; with three or fewer
            // frames there is no base.
            if (lastDisposal == 3) {
                int n = frameCount - 2;
                if (n > 0) {
                    previousFrame = getFrame(n - 1);
                } else {
                    previousFrame = null;
                }
            }

            if (previousFrame != null) {

                previousFrame.getPixels(dest, 0, width, 0, 0, width, height);
                if (lastDisposal == 2) {
                    int fillColor;
                    // transparencyFlag belongs to the current frame here, because saveFrameState
                    // cleared the old value before this frame's control block was read.
                    if (!transparencyFlag) {
                        fillColor = lastBgColor;
                    } else {
                        fillColor = 0; // transparent color
                    }
                    for (int i = 0; i < lastHeight; i++) {
                        int row = lastY + i;
                        if (row >= height) {
                            break;
                        }
                        // n1 to n2 is the blanked span of one row, cut at the row end so a
                        // rectangle wider than the canvas does not spill into the next row.
                        int n1 = row * width + lastX;
                        int n2 = n1 + lastWidth;
                        int rowEnd = (row + 1) * width;
                        if (n2 > rowEnd) {
                            n2 = rowEnd;
                        }
                        while (n1 < n2) {
                            dest[n1++] = fillColor;
                        }
                    }
                }
            }
        }
        int pass = 1;
        int inc = 8;
        int interlaceY = 0;
        for (int i = 0; i < frameHeight; i++) {
            int y = i;
            if (interlace) {
                if (interlaceY >= frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            interlaceY = 4;
                            break;
                        case 3:
                            interlaceY = 2;
                            inc = 4;
                            break;
                        case 4:
                            interlaceY = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                y = interlaceY;
                interlaceY += inc;
            }
            // Shifts the row into canvas coordinates; rows below the canvas are dropped.
            y += frameY;
            if (y < height) {
                int k = y * width;
                int dx = k + frameX;
                int dlim = dx + frameWidth;
                // Clips the destination run at the end of this canvas row.
                if ((k + width) < dlim) {
                    dlim = k + width;
                }
                // The source offset uses the row index in decode order, because indexPixels is
                // stored in stream order.
                int sx = i * frameWidth;

                while (dx < dlim) {
                    int index = ((int) indexPixels[sx++]) & 0xff;
                    int color = activeColorTable[index];
                    // Zero means the transparent entry or an empty slot, so the pixel from the
                    // previous canvas stays; every real palette color has full alpha and is never
                    // zero.
                    if (color != 0) {
                        dest[dx] = color;
                    }
                    dx++;
                }
            }
        }
        currentImage =  Bitmap.createBitmap(	  dest, 
				  width, height, 
				  Bitmap.Config.ARGB_4444);
    }

    /**
     * Wraps the bytes in a stream and drops the array reference, so only the stream holds the data
     * while decoding runs.
     */
    private int decodeFromBytes() {
        input = new ByteArrayInputStream(rawData);
        rawData = null;
        status = decodeStream();
        return status;
    }

    /**
     * Runs the full parse and reports the end result to the listener with id -1, which separates
     * it from the per-frame callbacks that carry the frame count. A successful decode leaves
     * status at STATUS_FINISHED rather than STATUS_OK.
     */
    private int decodeStream() {
        resetState();
        if (input != null) {
            readHeader();
            if (!hasError()) {
                readContents();
            }
            if (hasError()) {
                status = STATUS_FORMAT_ERROR;
                listener.onResult(false, -1);
            } else {
                status = STATUS_FINISHED;
                listener.onResult(true, -1);
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            input = null;
        } else {
            status = STATUS_OPEN_ERROR;
            listener.onResult(false, -1);
        }
        return status;
    }

    /**
     * LZW-decodes one image's sub-blocks into indexPixels, one byte per pixel. Example with a
     * minimum code size of 2: clear is 4, end is 5, the first free entry is 6, and codes start at
     * 3 bits with mask 7.
     */
    private void decodePixels() {
        int npix = frameWidth * frameHeight;
        if ((indexPixels == null) || (indexPixels.length < npix)) {
            this.indexPixels = new byte[npix]; // allocate new pixel array
        }
        if (prefixes == null) {
            prefixes = new short[MAX_STACK_SIZE];
        }
        if (suffixes == null) {
            suffixes = new byte[MAX_STACK_SIZE];
        }
        if (pixelStack == null) {
            pixelStack = new byte[MAX_STACK_SIZE + 1];
        }
        // Initialize GIF data stream decoder.
        int data_size = readByte();
        // Rejects code sizes whose clear code would not fit the 4096-entry table, and zero-fills
        // the frame.
        if (data_size < 0 || data_size > 30 || (1 << data_size) >= MAX_STACK_SIZE) {
            status = STATUS_FORMAT_ERROR;
            for (int i = 0; i < npix; i++) {
                indexPixels[i] = 0;
            }
            return;
        }
        int clear = 1 << data_size;
        int end_of_information = clear + 1;
        int available = clear + 2;
        int old_code = -1;
        int code_size = data_size + 1;
        int code_mask = (1 << code_size) - 1;
        for (int code = 0; code < clear; code++) {
            prefixes[code] = 0;
            suffixes[code] = (byte) code;
        }

            // Decode GIF pixel stream.
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        // Each pass refills bits from the sub-blocks, expands one code onto the pixel stack, or
        // pops one pixel; i advances only on a pop.
        for (int i = 0; i < npix;) {
            if (top == 0) {
                if (bits < code_size) {

                    if (count == 0) {

                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    // Each new byte goes above the bits already held, so codes are taken least
                    // significant bit first.
                    datum += (((int) block[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.

                int code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                // Interpret the code

                if ((code > available) || (code == end_of_information)) {
                    // A code beyond the next free entry cannot be valid, and the end code finishes
                    // the image; in both cases the pixels not yet written are zero-filled after
                    // the loop.
                    break;
                }
                if (code == clear) {
                    // Reset decoder.
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = -1;
                    continue;
                }
                // The first code after a clear is a plain root. It only becomes old_code and adds
                // no table entry.
                if (old_code == -1) {
                    pixelStack[top++] = suffixes[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                int in_code = code;
                // A code equal to the next free entry names the string being defined right now:
                // the previous string plus its own first byte.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                // Walks the prefix chain back to a root, pushing suffixes so they pop out in
                // forward order.
                while (code > clear) {
                    pixelStack[top++] = suffixes[code];
                    code = prefixes[code];
                }
                first = ((int) suffixes[code]) & 0xff;

                // Add a new string to the string table.

                if (available >= MAX_STACK_SIZE) {
                    // When the table is full, decoding stops here instead of growing past 4096
                    // entries.
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefixes[available] = (short) old_code;
                suffixes[available] = (byte) first;
                available++;
                // Widens codes when the next entry needs another bit: once available reaches 8
                // with mask 7, code_size becomes 4 and the mask 15.
                if (((available & code_mask) == 0)
                        && (available < MAX_STACK_SIZE)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }

            // Pop a pixel off the pixel stack.

            top--;
            // Emits one pixel from the top of the stack.
            indexPixels[pi++] = pixelStack[top];
            i++;
        }

        // If the data ran out early, the rest of the frame gets index 0.
        for (int i = pi; i < npix; i++) {
            indexPixels[i] = 0; // clear missing pixels
        }
    }

    private boolean hasError() {
        return (status != STATUS_OK);
    }

    private void resetState() {
        status = STATUS_OK;
        frameCount = 0;
        firstFrame = null;
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Returns -1 at end of stream, which callers receive as a value, not an exception.
     */
    private int readByte() {
        int n = 0;
        try {
            n = input.read();
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return n;
    }

    /**
     * Reads one length-prefixed sub-block into block and returns the number of bytes actually
     * read. A zero length byte is the terminator, and a length of -1 means the stream ended. Fewer
     * bytes than announced mark a format error.
     */
    private int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            int count = 0;
            try {
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (n < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    private void readContents() {
        boolean done = false;
        // Loops until the trailer or an error. A stream that ends without the trailer reads -1,
        // falls to the default branch and ends as a format error.
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {

                case 0x2C:
                    // image separator
                    readImage();
                    break;

                case 0x21:
                    // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9:
                            // graphics control extension
                            readGraphicControl();
                            break;

                        case 0xff:
                            // application extension
                            readBlock();
                            String app = "";
                            // The application identifier is the first 11 bytes of the first
                            // sub-block.
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeLoop();
                            } else {
                                skipBlocks(); // don't care
                            }
                            break;

                        default:
                            // uninteresting extension
                            skipBlocks();
                    }
                    break;

                case 0x3b:
                    // terminator
                    done = true;
                    break;

                case 0x00:
                    // bad byte, but keep going and see what happens
                    break;
                default:
                    status = STATUS_FORMAT_ERROR;
            }
        }
    }

    /**
     * Keeps disposal, transparency and delay in fields until the next image uses them;
     * saveFrameState resets them afterwards.
     */
    private void readGraphicControl() {
        readByte(); // block size

        int packed = readByte(); // packed fields
        disposalMethod = (packed & 0x1c) >> 2; // disposal method
        if (disposalMethod == 0) {
            disposalMethod = 1; // elect to keep old image if discretionary
        }
        transparencyFlag = (packed & 1) != 0;
        // The block stores hundredths of a second, so a stored 5 becomes 50.
        delay = readShort() * 10; // delay in milliseconds
        transparentIndex = readByte(); // transparent color index
        readByte(); // block terminator
    }

    /**
     * Checks only the GIF prefix of the six-byte signature and version, and takes the background
     * color from the global table when its index is in range.
     */
    private void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        readLogicalScreen();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null && bgIndex >= 0 && bgIndex < globalColorTable.length) {
                bgColor = globalColorTable[bgIndex];
            }
        }
    }

    private void readImage() {
        frameX = readShort(); // (sub)image position & size
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        // A negative field can only come from a -1 end-of-stream byte inside readShort, so this
        // check catches a truncated descriptor as well as an oversized area.
        if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        int packed = readByte();
        hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
        interlace = (packed & 0x40) != 0; // 2 - interlace
        // 3 - sort flag
        // 4-5 - reserved
        localColorTableSize = 2 << (packed & 7); // 6-8 - local color table size
        // The size field is an exponent: 2 << 0 gives 2 entries and 2 << 7 gives 256.
        if (hasLocalColorTable) {
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            // With the global table, a background index equal to the transparent index makes the
            // background see-through.
            if (bgIndex == transparentIndex) {
                bgColor = 0;
            }
        }
        int save = 0;
        if (activeColorTable == null) {
            status = STATUS_FORMAT_ERROR; // no color table defined
        }
        // The transparent entry is zeroed only while this frame is decoded and drawn, then
        // restored below, because later frames share the global table.
        if (transparencyFlag && !hasError()) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0; // set transparent color if specified
        }
        if (!hasError()) {
            decodePixels();
            skipBlocks();
            if (!hasError()) {
                frameCount++;
                currentImage =  Bitmap.createBitmap(
						    width, height, 
						    Bitmap.Config.ARGB_4444);
                

                renderFrame();
                // Appends at the tail by walking from the head, so frames keep stream order.
                if (firstFrame == null) {
                    firstFrame = new GifFrame(
                            currentImage,
                            delay);
                    currentFrameNode = firstFrame;
                } else {
                    GifFrame lastFrame = firstFrame;
                    while (lastFrame.next != null) {
                        lastFrame = lastFrame.next;
                    }
                    lastFrame.next = new GifFrame(
                            currentImage, 
                            delay);
                }
                if (transparencyFlag) {
                    activeColorTable[transparentIndex] = save;
                }
                // Frame state is saved before the listener runs, so the next frame's rendering
                // sees this frame's disposal and rectangle.
                saveFrameState();
                // frameCount is the one-based number of frames decoded so far.
                listener.onResult(true, frameCount);
            }
        }
    }

    private void readLogicalScreen() {
        width = readShort(); // logical screen size
        height = readShort();
        // The canvas must be non-empty and its pixel count must fit an int, since renderFrame
        // allocates width*height ints.
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
        }
        // The low three bits give the global table size as 2 << n; for example 3 gives 16 entries.
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        bgIndex = readByte(); // background color index
        pixelAspect = readByte(); // pixel aspect ratio
    }

    /**
     * Reads the sub-blocks after the NETSCAPE2.0 identifier. Sub-block id 1 carries a
     * little-endian loop count, so bytes 5 and 0 give 5.
     */
    private void readNetscapeLoop() {
        do {
            readBlock();
            if (block[0] == 1) {
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Little-endian 16-bit value: the low byte first, then the high byte shifted by 8.
     */
    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    /**
     * Moves this frame's disposal, rectangle, canvas and background into the last* fields that
     * renderFrame reads for the next frame. It then resets the control values, so an image without
     * its own control block gets no transparency and zero delay.
     */
    private void saveFrameState() {
        lastDisposal = disposalMethod;
        lastX = frameX;
        lastY = frameY;
        lastWidth = frameWidth;
        lastHeight = frameHeight;
        previousFrame = currentImage;
        lastBgColor = bgColor;
        disposalMethod = 0;
        transparencyFlag = false;
        delay = 0;
        localColorTable = null;
    }

    private void skipBlocks() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Falls back to the header-peeked size before the logical screen has been parsed.
     */
    public int getHeight() {
        return (height == 0) ? defaultHeight : height;
    }

    public Bitmap getFrame(int n) {
        GifFrame frame = getFrameNode(n);
        if(frame == null)
            return null;
        else
            return frame.image;
    }

    public int getWidth() {
        return (width == 0) ? defaultWidth : width;
    }
    
    /**
     * Linear walk from the head; returns null for a negative or too-large index, or before any
     * frame exists.
     */
    public GifFrame getFrameNode(int n) {
        GifFrame frame = firstFrame;
        int i = 0;
        while (frame != null) {
            if (i == n) {
                return frame;
            }
            frame = frame.next;
            i++;
        }

        return null;
    }

    /**
     * Recycles every frame bitmap, empties the list and closes any open stream; later getFrame
     * calls return null.
     */
    public void release() {
        GifFrame frame = firstFrame;
        while (frame != null) {
            frame.image.recycle();
            frame.image = null;
            firstFrame = firstFrame.next;
            frame = firstFrame;
        }
        if (input != null) {
            try {
                this.input.close();
            } catch (Exception ex) {
            }
            input = null;
        }
        rawData = null;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public Bitmap getFirstFrame() {
        return getFrame(0);
    }

    /**
     * The first call returns the head, which is null if no frame has been decoded yet. While
     * decoding is still running (status STATUS_OK), the cursor moves only when a next frame
     * exists, so it waits on the newest frame. Once status has changed, it wraps from the last
     * frame back to the first, looping the animation.
     */
    public GifFrame getNextFrame() {
        GifFrame iterator;
        if (!startedIterating) {
            startedIterating = true;
            return firstFrame;
        }
        if (this.status != STATUS_OK) {
            if (currentFrameNode != null) {
                currentFrameNode = currentFrameNode.next;
            }
            if (currentFrameNode == null) {
                currentFrameNode = firstFrame;
            }
        } else if (currentFrameNode != null && currentFrameNode.next != null) {
            currentFrameNode = currentFrameNode.next;
        }
        iterator = currentFrameNode;
        return iterator;
    }
    
    @Override
    public void run() {
        // The constructor never sets input, so a fresh decoder takes the byte-array path.
        if (input != null) {
            decodeStream();
        } else if (rawData != null) {
            decodeFromBytes();
        }
    }
}
