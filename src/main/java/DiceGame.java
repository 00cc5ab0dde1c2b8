import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DiceGame extends GameScreen {
    /**
     * State ids are not contiguous.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_LANGUAGE_SELECT = 2;
    private static final int STATE_DISCLAIMER = 3;
    private static final int STATE_TITLE = 5;
    private static final int STATE_MUSIC_TOGGLE = 6;
    private static final int STATE_TRANSITION = 7;
    private static final int STATE_MAIN_MENU = 8;
    private static final int STATE_CONFIRM_RESET = 9;
    private static final int STATE_OPTIONS_MENU = 10;
    private static final int STATE_NAME_ENTRY = 12;
    /**
     * States 13, 19, 20 and 26 to 30 all draw the card table in render and share one pause scheme
     * in update: while paused the timer is held, back leaves for the main menu and menu resumes
     * the hand.
     */
    private static final int STATE_GAME = 13;
    private static final int STATE_ABOUT = 14;
    private static final int STATE_HELP = 15;
    private static final int STATE_GALLERY = 16;
    private static final int STATE_NEXT_LEVEL = 17;
    private static final int STATE_NEW_GAME_PROMPT = 18;
    private static final int STATE_VICTORY = 19;
    private static final int STATE_GAME_OVER = 20;
    private static final int STATE_CUTSCENE = 21;
    private static final int STATE_CREDITS_SCROLL = 22;
    private static final int STATE_STORY = 25;
    private static final int STATE_PLAYER_RAISED = 26;
    private static final int STATE_ROUND_START = 27;
    private static final int STATE_SHOW_RESULT = 28;
    private static final int STATE_SHOWDOWN = 29;
    private static final int STATE_CPU_RAISED = 30;
    private static final int BLACK_COLOR = 0;
    private static final int WHITE_COLOR = 16777215;
    private static final int YELLOW_COLOR = 16776960;
    /**
     * Colour used for the rank glyphs of suits 1 and 2 in `drawCard`. Suits 0 and 3 use black.
     */
    private static final int PIP_COLOR = 10823977;

    /**
     * Set on the music screen and toggled in options; playSound starts nothing while it is false.
     */
    private boolean soundEnabled;
    /**
     * Stored in gameData[3]. playSound needs it to be 1, and each assignment in this class sets
     * either 1 or the saved value.
     */
    private int musicMode;
    /**
     * Index into `sounds` of the clip last started, or -1 when none is playing; playSound uses it
     * to avoid restarting the same clip, and stopCurrentSound to know which clip to stop.
     */
    private int playingSound;

    private SoundClip[] sounds;

    /**
     * With `loadPending` set, the next changeState parks in STATE_TRANSITION and keeps the target
     * here. The transition calls changeState again once its delay has passed, and since
     * `loadPending` has been cleared by then, the target's images load only on that second call,
     * after the footer with message 11 has been drawn.
     */
    private int pendingState;
    private boolean loadPending;

    private Image smallFont;
    private Image smallFontAlt;
    /**
     * Per character code (0 to 255): the advance width in pixels, and in `smallOffsets` the
     * glyph's top row in the vertical font strip. Codes absent from the font resource keep width
     * 0.
     */
    private byte[] smallWidths;
    private byte smallSpaceWidth;
    private byte smallLineHeight;
    private short[] smallOffsets;
    /**
     * Same layout as the small font tables, read from the FB resources.
     */
    private Image largeFont;
    private Image largeFontAlt;
    private byte[] largeWidths;
    private short[] largeOffsets;
    private byte largeSpaceWidth;
    private byte largeLineHeight;

    /**
     * Text table indexed by string id, filled by loadStrings. The drawing code reads many fixed
     * ids from it directly, so a language file has to provide every id the screens use.
     */
    private String[] strings;
    /**
     * 24 strings from resource L, four per language: at `language << 2` come the language name,
     * the title, the left hint and the right hint. They are loaded once and do not depend on the
     * current language file.
     */
    private String[] labels;
    private int language;
    private int pendingLanguage;
    /**
     * Layout for each string id: bits 0 and 1 hold the alignment, bits 2 to 7 the font style
     * passed to drawText, and the high byte the extra spacing between letters.
     */
    private int[] stringFlags;
    private ResourceReader stringReader;

    private Image background;
    private Image overlay;

    /**
     * Screen colours, each read as a single unsigned byte from resource C in loading step 3.
     */
    private int bgColor;
    private int panelColor;
    private int lineColor;
    private int textColor;

    /**
     * Selection index whose meaning depends on the state: menu row, letter slot in name entry,
     * first visible line on scrolling text screens, table button column (1 to 3) during betting,
     * and in the draw phase -5 to -1 for card slots 0 to 4 with 0 for the confirm button.
     * changeState resets it to 0.
     */
    private int cursor;
    /**
     * Incremented at the start of every update and reset by changeState and at most turns of a
     * hand. Paused hand states decrement it again each tick, which freezes their timers.
     */
    private int tick;
    /**
     * Counts the loading steps handled in STATE_LOADING; each step value loads one group of
     * resources.
     */
    private int loadStep;
    /**
     * Set to 16 in loading step 3; used for the transition footer and to centre the pause bar
     * above the footer.
     */
    private int footerHeight;

    /**
     * Footer texts drawn at the end of render while `showMessage` is set: a non-empty `message` is
     * drawn centred on its own, otherwise `hintTop` goes to the bottom left and `hintBottom` to
     * the bottom right.
     */
    private String hintTop;
    private String hintBottom;
    private String message;
    private boolean showMessage;
    /**
     * Five-character player name. Each position holds a letter A to Z, and every position except
     * the first may also hold a space.
     */
    private StringBuffer nameBuffer;
    /**
     * Lines produced by wrapText or wrapLabel for the current screen, or for the table prompt set
     * by setPrompt. changeState sets it to null, so each screen that draws it must wrap its text
     * again.
     */
    private String[] menuLines;

    /**
     * Set from the menu key during a hand, and also by the pause callback. While it is true the
     * hand states only accept back and menu, and render draws the pause bar.
     */
    private boolean paused;
    /**
     * Screen position of the overlay picture in the credits state, picked at random every 21
     * ticks.
     */
    private int overlayX;
    private int overlayY;

    /**
     * Background drift: `velX`/`velY` are added to the speed `driftX`/`driftY` every tick, and the
     * speed is added to the position `posX`/`posY`. The position carries 11 fractional bits, which
     * drawBackground removes. `driftTimer` counts down to the next random choice of `velX`/`velY`.
     */
    private int driftX;
    private int driftY;
    private int velX;
    private int velY;
    private int posX;
    private int posY;
    private int driftTimer;

    /**
     * Holds two card-sized halves side by side. drawCard shows the left half for a face-down card
     * and the right half under a face-up card; `cellHalfWidth` is the width of one half.
     */
    private Image cellBackground;
    private int cellHalfWidth;
    private int cellHeight;
    /**
     * Four equal rows, one per suit, selected by the suit value 0 to 3.
     */
    private Image tokenImage;
    /**
     * Fourteen equal rows of rank glyphs; drawCard maps each card value to a row.
     */
    private Image pipImage;
    private Image pageImage;
    private Image panelImage;
    /**
     * Pieces of the highlighted table button: left cap, repeated centre and right cap. The `tab`
     * images are the matching pieces for buttons that are not selected.
     */
    private Image buttonLeft;
    private Image buttonCenter;
    private Image buttonRight;
    private Image tabLeft;
    private Image tabCenter;
    private Image tabRight;
    /**
     * Height of the table buttons, taken from the centre tab image in loading step 10; drawTable
     * places the buttons `tabHeight` plus a line above the bottom.
     */
    private int tabHeight;

    /**
     * Colour of the double rectangle drawCard draws around the focused card in the draw phase.
     */
    private int outlineColor;

    /**
     * Allocates the deck and hand arrays, which startRound, drawTable and the showdown use without
     * checks, clears the sound and bet-chooser selections and enters the loading state.
     */
    public final void init() {
        deckUsed = new boolean[52];

        playerRedrawFlags = new boolean[5];
        cpuRedrawFlags = new boolean[5];

        playerCards = new int[5];
        cpuCards = new int[5];

        playingSound = -1;
        betIndex = 0;
        changeState(STATE_LOADING);
    }

    /**
     * Clears held keys. During STATE_GAME it also stops audio and shows pause hints 1 and 2;
     * update then waits for back or menu.
     */
    public final void pause() {
        clearKeys();
        if (state == STATE_GAME) {
            stopCurrentSound();
            paused = true;
            setMessages(1, 2, -1);
        }
    }

    /**
     * Only stops audio during STATE_GAME. Sound is not restarted here, and the hand stays paused
     * until the menu key is pressed.
     */
    public final void resume() {
        if (state == STATE_GAME) stopCurrentSound();
    }

    /**
     * An index of -1 leaves that hint empty. A `singleIndex` other than -1 replaces both hints
     * with one centred message. Example: setMessages(1, 2, -1) shows pause hints 1 and 2, and
     * setMessages(-1, -1, 11) shows only message 11.
     */
    private void setMessages(int topIndex, int bottomIndex, int singleIndex) {
        if (singleIndex == -1) {
            message = "";
            if (topIndex == -1) hintTop = "";
            else hintTop = getString(topIndex);
            if (bottomIndex == -1) hintBottom = "";
            else hintBottom = getString(bottomIndex);
        } else {
            message = getString(singleIndex);
            hintTop = "";
            hintBottom = "";
        }
    }

    /**
     * Reads both bitmap fonts. Each metrics resource starts with the space width and the line
     * height, followed by (code, width) byte pairs up to a -1 byte. Glyphs lie one line height
     * apart in the strip, in the order they are listed. Example: with line height 10, the third
     * code listed gets offset 20.
     */
    private void loadFonts() {
        smallFont = loadImage("FS1");
        smallFontAlt = loadImagePair("FS1", "FS2");
        ResourceReader reader = loadResource("FS");
        smallSpaceWidth = reader.readByte();
        smallLineHeight = reader.readByte();

        smallWidths = new byte[256];
        smallOffsets = new short[256];
        for (int i = 0; i < 256; i++) {
            smallWidths[i] = 0;
        }

        int offset = 0;
        int code = 0;
        byte value;
        // A -1 byte ends the list, so the byte value 255 can never be used as a character code.
        while (code != -1 && (value = reader.readByte()) != -1) {
            code = value & 255;
            smallWidths[code] = reader.readByte();
            smallOffsets[code] = (short)offset;
            offset += smallLineHeight;
        }
        // The space is not one of the listed glyphs. It takes the header's width, and its offset
        // of 8000 places any strip shorter than that entirely above the one-line clip, so a space
        // only advances the pen.
        smallWidths[' '] = smallSpaceWidth;
        smallOffsets[' '] = 8000;

        largeFont = loadImage("FB1");
        largeFontAlt = loadImagePair("FB1", "FB2");
        reader = loadResource("FB");
        largeSpaceWidth = reader.readByte();
        largeLineHeight = reader.readByte();

        largeWidths = new byte[256];
        largeOffsets = new short[256];
        for (int i = 0; i < 256; i++) {
            largeWidths[i] = 0;
        }

        offset = 0;
        code = 0;
        // The large font's list is read the same way; both loops must stay in step with the
        // resource layout.
        while (code != -1 && (value = reader.readByte()) != -1) {
            code = value & 255;
            largeWidths[code] = reader.readByte();
            largeOffsets[code] = (short)offset;
            offset += largeLineHeight;
        }
        largeWidths[' '] = largeSpaceWidth;
        largeOffsets[' '] = 8000;
    }

    /**
     * With `loadAll` set, this allocates the 256-entry tables and reads the 24 language labels. In
     * both cases it then reads the text file for `language`; only languages 0 and 2 have a file
     * here. Each record holds a flag byte, the string id, a spacing byte that becomes the high
     * byte of `stringFlags`, and the text. Ids the file does not list keep whatever text they
     * already had.
     */
    private void loadStrings(boolean loadAll) {
        if (loadAll) {
            strings = new String[256];
            stringFlags = new int[256];
            labels = new String[24];
            ResourceReader reader = loadResource("L");
            for (int i = 0; i < 24; i++) {
                labels[i] = reader.readString();
            }
        } else {
            stringReader = null;
        }
        if (language == 0) {
            stringReader = loadResource("T_EN");
        }
        if (language == 2) {
            stringReader = loadResource("T_DE");
        }
        // The first byte gives the number of records, read unsigned, so a file can hold up to 255
        // strings.
        int count = stringReader.readByte() & 255;
        for (int i = 0; i < count; i++) {
            int flags = stringReader.readByte() & 255;
            int index = stringReader.readByte() & 255;
            stringFlags[index] = (stringReader.readByte() & 255) << 8 | flags;
            strings[index] = stringReader.readString();
            // String 203 has `<VER>` replaced with the version text once, at load time. getString
            // instead expands string 25 on every call, and the wrap functions expand any string.
            if (index == 203) {
                String raw = strings[index];
                String result = "";
                for (int j = 0; j < raw.length(); j++) {
                    char c = raw.charAt(j);
                    // Matches the five characters `<VER>` exactly. A `<` that starts anything else
                    // is copied unchanged.
                    if (c == '<') {
                        if (raw.charAt(j + 1) == 'V'
                                && raw.charAt(j + 2) == 'E'
                                && raw.charAt(j + 3) == 'R'
                                && raw.charAt(j + 4) == '>') {
                            result = new StringBuffer().append(result).append(versionText).toString();
                            j += 4;
                        } else {
                            result = new StringBuffer().append(result).append(c).toString();
                        }
                    } else {
                        result = new StringBuffer().append(result).append(c).toString();
                    }
                }
                strings[index] = result;
            }
        }
    }

    /**
     * Returns the loaded string. Only id 25 is rebuilt on each call, with `<VER>` replaced by a
     * space followed by the version text.
     */
    private String getString(int index) {
        String s = strings[index];
        if (index == 25) {
            String result = "";
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c == '<') {
                    if (s.charAt(j + 1) == 'V'
                            && s.charAt(j + 2) == 'E'
                            && s.charAt(j + 3) == 'R'
                            && s.charAt(j + 4) == '>') {
                        result = new StringBuffer().append(result).append(" ").append(versionText).toString();
                        j += 4;
                    } else {
                        result = new StringBuffer().append(result).append(c).toString();
                    }
                } else {
                    result = new StringBuffer().append(result).append(c).toString();
                }
            }
            s = result;
        }
        return s;
    }

    /**
     * Draws `text` glyph by glyph with a fixed-point pen. `flags` chooses the font: 4 or below
     * selects the large font (plain for 0, the alternate for any other value), above 4 the small
     * font, with 12 and 20 selecting the small alternate. `align` 1 centres and 2 right-aligns by
     * adding half or all of `maxWidth`, which callers pass as free space (screen width minus text
     * width); 3 spreads `maxWidth` across the gaps. An empty string draws nothing.
     */
    private void drawText(Graphics gfx, String text, int x, int y, int scale, int flags, int align, int maxWidth) {
        Image font = smallFont;
        byte lineHeight = smallLineHeight;
        byte[] widths = smallWidths;
        short[] offsets = smallOffsets;
        int len = text.length();
        if (len <= 0) return;
        if (flags > 4) {
            if (flags == 12 || flags == 20) {
                font = smallFontAlt;
            }
        } else {
            font = largeFont;
            lineHeight = largeLineHeight;
            widths = largeWidths;
            offsets = largeOffsets;
            if (flags != 0) {
                font = largeFontAlt;
            }
        }
        // The pen and the spacing keep 12 fractional bits so justified spacing can fall between
        // pixels. Example: justifying 5 letters with maxWidth 10 adds (10 << 12) / 4 per gap,
        // which is 2.5 pixels.
        int spacing = scale << 12;
        if (align == 1) {
            x += maxWidth >> 1;
        } else if (align == 2) {
            x += maxWidth;
        } else if (align == 3 && len > 1) {
            // With a negative `maxWidth` (text wider than the space) the spacing is clamped at 0
            // instead of letters overlapping.
            spacing += (maxWidth << 12) / (len - 1);
            if (spacing < 0) spacing = 0;
        }
        int pos = x << 12;
        int ch = 0;
        // The clip covers the full width but only one line height, so each strip drawn at `y -
        // offset` shows only the requested glyph's band.
        gfx.setClip(0, y, width, lineHeight);
        for (int i = 0; i < len; i++) {
            // Masking with 255 maps each character into the 256-entry tables; characters above 255
            // use their low byte.
            ch = text.charAt(i) & 255;
            gfx.drawImage(font, pos >> 12, y - offsets[ch], 20);
            pos += (widths[ch] << 12) + spacing;
        }
    }

    /**
     * Draws string 27 on one line at `y`, using the layout stored for that string. Alignment 0
     * starts at x 0; any other alignment measures the text with its stored spacing so drawText can
     * centre or right-align it across the screen width. Render uses it for the pause bar.
     */
    private void drawInfoText(Graphics gfx, int index, int x, int y, int style) {
        int flags = stringFlags[27];
        int align = flags & 3;
        int fontStyle = flags & 252;
        int spacing = flags >> 8;
        byte[] widths = smallWidths;
        String text = strings[27];
        if (fontStyle < 8) {
            widths = largeWidths;
        }
        if (align == 0) {
            drawText(gfx, text, 0, y, spacing, fontStyle, 0, 0);
        } else {
            int len = text.length();
            int totalWidth = spacing * (len - 1);
            for (int i = 0; i < len; i++) {
                totalWidth += widths[text.charAt(i) & 255];
            }
            drawText(gfx, text, 0, y, spacing, fontStyle, align, width - totalWidth);
        }
    }

    /**
     * Wraps stored string `index` into lines no wider than `maxWidth`. It uses the string's stored
     * letter spacing, and its stored style unless `flags` supplies one; a style below 8 selects
     * the large widths. The body matches wrapText except that the spacing is added after every
     * character.
     */
    private String[] wrapLabel(int index, int maxWidth, int flags) {
        int layout = stringFlags[index];
        if (flags == -1) {
            flags = layout & 252;
        }
        int spacing = layout >> 8;
        byte[] widths = smallWidths;
        String text = strings[index];
        if (flags < 8) {
            widths = largeWidths;
        }
        // `<VER>` is expanded before wrapping, so the line widths include the version text.
        String raw = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                if (text.charAt(i + 1) == 'V'
                        && text.charAt(i + 2) == 'E'
                        && text.charAt(i + 3) == 'R'
                        && text.charAt(i + 4) == '>') {
                    raw = new StringBuffer().append(raw).append(versionText).toString();
                    i += 4;
                } else {
                    raw = new StringBuffer().append(raw).append(c).toString();
                }
            } else {
                raw = new StringBuffer().append(raw).append(c).toString();
            }
        }
        text = raw;
        int len = raw.length();
        // first pass counts the lines
        int lineWidth = 0;
        // `lastSpace` is the last space on the current line and `widthAtSpace` the line width
        // before it. A line breaks only after it has grown past `maxWidth` and another space or
        // the final character arrives. The loop then jumps back to `lastSpace`, so the words after
        // it are scanned again for the next line. A word with no space before it on the line stays
        // there even if it is too wide.
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean breakLine = false;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            byte charWidth = widths[c & 255];
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (c == '\\' && i < len - 1 && text.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = true;
                    i++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            // Each break, and reaching the last character, counts one line and starts the width
            // again from 0.
            if (!breakLine && i != len - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                lineCount++;
                nextWidth = 0;
                breakLine = false;
            }
            // The stored letter spacing is added after every character, matching the way drawText
            // advances the pen.
            lineWidth = nextWidth + spacing;
        }
        // second pass fills the lines
        String[] lines = new String[lineCount];
        lineWidth = 0;
        // `lineStart` is the index in `text` where the current line began. The substring calls
        // below use it to cut `line` back to the characters before the chosen space.
        int lineStart = 0;
        int nextStart = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        int lineIndex = 0;
        String line = "";
        breakLine = false;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            byte charWidth = widths[c & 255];
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        int lineEnd = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        // Example: a line that began at 10 with `lastSpace` at 16 gives lineEnd
                        // 15, so the first 6 characters are kept and the space is dropped.
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if (c == '\\' && i < len - 1 && text.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    breakLine = true;
                    // The next line starts after the N, so neither the backslash nor the N is
                    // stored in a line.
                    nextStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (!breakLine && i != len - 1) {
                line = new StringBuffer().append(line).append(c).toString();
                nextWidth = lineWidth + charWidth;
            } else {
                // On a break the character that caused it is not added, since it will be scanned
                // again. At the final character it is added.
                if (!breakLine) {
                    line = new StringBuffer().append(line).append(c).toString();
                }
                // Both passes must make the same decisions, because the array was sized by the
                // first pass.
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakLine = false;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }
        return lines;
    }

    /**
     * Wraps any string into lines with the same two-pass method as wrapLabel, always using the
     * small font widths and no letter spacing. setPrompt uses it for table prompts.
     */
    private String[] wrapText(String input, int maxWidth, int flags, int align, int indent) {
        byte[] widths = smallWidths;
        String raw = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '<') {
                if (input.charAt(i + 1) == 'V'
                        && input.charAt(i + 2) == 'E'
                        && input.charAt(i + 3) == 'R'
                        && input.charAt(i + 4) == '>') {
                    raw = new StringBuffer().append(raw).append(versionText).toString();
                    i += 4;
                } else {
                    raw = new StringBuffer().append(raw).append(c).toString();
                }
            } else {
                raw = new StringBuffer().append(raw).append(c).toString();
            }
        }
        input = raw;
        int len = raw.length();
        // first pass counts the lines
        int lineWidth = 0;
        // Example with every glyph 5 wide and maxWidth 12, text `ab cd ef`: the first space is
        // remembered at width 10, and at the second space the width of 25 is too wide, so the line
        // breaks back to `ab`. Scanning resumes at `c`; at the last `f` the width 15 + 5
        // overflows, so the line breaks back at the second space, giving `cd` and finally `ef`.
        // Three lines are counted.
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean breakLine = false;
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            byte charWidth = widths[c & 255];
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (c == '\\' && i < len - 1 && input.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = true;
                    i++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (!breakLine && i != len - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                lineCount++;
                nextWidth = 0;
                breakLine = false;
            }
            lineWidth = nextWidth;
        }
        // second pass fills the lines
        String[] lines = new String[lineCount];
        // The second pass repeats the first pass's choices while building the text of each line.
        lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        int lineIndex = 0;
        String line = "";
        breakLine = false;
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            byte charWidth = widths[c & 255];
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        int lineEnd = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if (i == len - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if (c == '\\' && i < len - 1 && input.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    int lineEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    breakLine = true;
                    nextStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (!breakLine && i != len - 1) {
                line = new StringBuffer().append(line).append(c).toString();
                nextWidth = lineWidth + charWidth;
            } else {
                if (!breakLine) {
                    line = new StringBuffer().append(line).append(c).toString();
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakLine = false;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth;
        }
        return lines;
    }

    /**
     * Adds the glyph widths from the chosen table plus `spacing` between neighbours, in the same
     * way drawText advances the pen. Example: three glyphs of width 5 with spacing 1 measure 17.
     * An empty string measures -spacing.
     */
    private int measureText(String text, int spacing, boolean large) {
        int len = text.length();
        int totalWidth = (len - 1) * spacing;
        int i;
        if (large) {
            for (i = 0; i < len; i++) {
                totalWidth += largeWidths[text.charAt(i) & 255];
            }
        } else {
            for (i = 0; i < len; i++) {
                totalWidth += smallWidths[text.charAt(i) & 255];
            }
        }
        return totalWidth;
    }

    /**
     * Tiles `background` across the screen, shifted by the drift position with its 11 fractional
     * bits removed. Offsets are reduced by the tile size and moved to zero or below so the first
     * tile covers the top-left corner, and tiling runs two rows and columns past the screen.
     * Without a background the screen is cleared to black.
     */
    private void drawBackground(Graphics gfx) {
        int offsetY = posY >> 11;
        int offsetX = posX >> 11;
        if (background != null) {
            if (Math.abs(offsetY) / background.getHeight() > 0) {
                offsetY -= (offsetY / background.getHeight() * background.getHeight());
            }
            if (Math.abs(offsetX) / background.getWidth() > 0) {
                offsetX = offsetX - (offsetX / background.getWidth() * background.getWidth()) - background.getWidth();
            }
            if (offsetX > 0) offsetX -= background.getWidth();
            if (offsetY > 0) offsetY -= background.getHeight();
            gfx.setClip(0, 0, width, height);
            int i = 0;
            while ((i - 2) * background.getHeight() < height) {
                for (int j = 0; (j - 2) * background.getWidth() < width; j++) {
                    gfx.drawImage(background,
                            offsetX + j * background.getWidth(),
                            offsetY + i * background.getHeight() - 1, 20);
                }
                i++;
            }
        } else {
            gfx.setClip(0, 0, width, height);
            gfx.setColor(BLACK_COLOR);
            gfx.fillRect(0, 0, width, height);
        }
    }

    /**
     * Draws the table for the hand states: a hatched shade along the bottom, pot and bets at the
     * top, the table buttons or the bet-size chooser, the computer's and then the player's card
     * panel with the chips each has left, and the wrapped prompt above the shade. `cardCount`
     * limits the cards drawn per side (at most 5), and with `showCpuCards` the first `revealCount`
     * computer cards are face up. Render passes rising counts to animate the deal and the showdown
     * reveal.
     */
    private void drawTable(Graphics gfx, boolean showButtons, boolean showCpuCards, int cardCount, int revealCount) {
        int spacing = 0;
        if (cardCount > 5) {
            cardCount = 5;
        }
        gfx.setClip(0, 0, width, height);
        gfx.setColor(BLACK_COLOR);
        int shadeLimit = height - 124;
        int lineEnd = 1;
        int lineY;
        for (lineY = height - 1; lineY > shadeLimit - smallLineHeight - (smallLineHeight >> 1); lineY -= 2) {
            gfx.drawLine(0, lineY, lineEnd, height);
            lineEnd += 2;
        }
        int shadeTop = lineY;
        for (int lineX = 0; lineX < width; lineX += 2) {
            gfx.drawLine(lineX, shadeTop, lineEnd, height);
            lineEnd += 2;
        }
        gfx.setClip(0, 0, width, height);
        // A screen exactly 96 pixels wide skips the header image, draws the top texts one pixel
        // tighter, moves the buttons down and pushes the button row inside the screen edges.
        if (width != 96 && pageImage != null) {
            gfx.drawImage(pageImage, width - pageImage.getWidth() >> 1, 4, 20);
        }
        if (width == 96) {
            spacing = -1;
        }
        String text = getString(58);
        // Three columns, centred 60 pixels left of, 4 right of and 61 right of the screen middle:
        // the pot (the sum of both bets), the player's bet and the computer's bet, each with its
        // label at y 7 and its amount at y 24.
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) - 60, 7, spacing, 0, 0, 0);
        text = new StringBuffer().append("$").append(Integer.toString(playerBet + cpuBet)).toString();
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) - 60, 24, spacing, 0, 0, 0);
        text = getString(59);
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) + 4, 7, spacing, 0, 0, 0);
        text = new StringBuffer().append("$").append(Integer.toString(playerBet)).toString();
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) + 4, 24, spacing, 0, 0, 0);
        text = getString(69);
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) + 61, 7, spacing, 0, 0, 0);
        text = new StringBuffer().append("$").append(Integer.toString(cpuBet)).toString();
        drawText(gfx, text, (width - measureText(text, spacing, true) >> 1) + 61, 24, spacing, 0, 0, 0);
        // The buttons sit one pixel plus one large line above a bottom tab row; the card panels
        // are stacked upward from this y.
        int buttonY = height - tabHeight - 1 - (largeLineHeight + 1);
        if (width == 96) {
            buttonY += tabHeight - 3;
        }
        if (inBetting) {
            // The chooser shows up to three sizes and drops the larger ones that either side
            // cannot cover from chips it has not yet bet. Example: the player has 50 free, the
            // computer 25, sizes 10/20/30: the player allows 3 but the computer's 25 < 30 cuts it
            // to 2. update uses the same rules, so `betIndex` always points at a shown button.
            int buttonCount = 3;
            if (playerChips - playerBet < betLarge) buttonCount = 2;
            if (playerChips - playerBet < betMedium) buttonCount = 1;
            if (cpuChips - cpuBet < betLarge && buttonCount > 2) buttonCount = 2;
            if (cpuChips - cpuBet < betMedium && buttonCount > 1) buttonCount = 1;
            int x = width - columnWidth * buttonCount >> 1;
            if (width == 96) {
                if (x < 2 && betIndex == 0) x = 2;
                if (x + columnWidth * buttonCount > width - 2 && betIndex == 2) {
                    x = width - 2 - columnWidth * buttonCount;
                }
            }
            for (int i = 0; i < buttonCount; i++) {
                int px = tabLeft.getWidth();
                // Centre tiles are clipped short of the right cap, so the repeated image cannot
                // run under it.
                gfx.setClip(x, buttonY, columnWidth - tabRight.getWidth(), tabHeight);
                if (i == betIndex) {
                    gfx.drawImage(buttonLeft, x, buttonY, 20);
                } else {
                    gfx.drawImage(tabLeft, x, buttonY, 20);
                }
                for (; px < columnWidth; px += tabCenter.getWidth()) {
                    if (i == betIndex) {
                        gfx.drawImage(buttonCenter, x + px, buttonY, 20);
                    } else {
                        gfx.drawImage(tabCenter, x + px, buttonY, 20);
                    }
                }
                int rightX = columnWidth - tabRight.getWidth();
                gfx.setClip(x + rightX, buttonY, tabRight.getWidth(), tabHeight);
                text = "$";
                if (i == 0) text = Integer.toString(betSmall);
                if (i == 1) text = Integer.toString(betMedium);
                if (i == 2) text = Integer.toString(betLarge);
                int style;
                if (i == betIndex) {
                    gfx.drawImage(buttonRight, x + rightX, buttonY, 20);
                    style = 4;
                } else {
                    gfx.drawImage(tabRight, x + rightX, buttonY, 20);
                    style = 0;
                }
                // The selected button's label uses style 4, the large alternate font; the others
                // use style 0.
                drawText(gfx, text, x + (columnWidth >> 1) - (measureText(text, 0, true) >> 1), buttonY + 7, 0, style, 0, 0);
                x += columnWidth;
            }
        } else if (showButtons) {
            // Outside the chooser, column 0 (text 42) is the only button during the draw phase.
            // Otherwise columns 1 to 3 are shown, or only 2 and 3 when the player cannot cover the
            // owed wager plus a small bet or the computer cannot cover a small bet. The column
            // equal to `cursor` is highlighted.
            int first = 0;
            int last = 4;
            if (!inDrawPhase) {
                first = 1;
                if (playerChips - playerBet - roundWager < betSmall || cpuChips - cpuBet < betSmall) {
                    first = 2;
                }
            } else {
                last = 1;
            }
            int x = width - columnWidth * (last - first) >> 1;
            if (width == 96) {
                if (x < 2 && cursor == first) x = 2;
                if (x + columnWidth * (last - first) > width - 2 && cursor == last - 1) {
                    x = width - 2 - columnWidth * (last - first);
                }
            }
            for (; first < last; first++) {
                int px;
                if (tabLeft != null) {
                    px = tabLeft.getWidth();
                } else {
                    px = 0;
                }
                gfx.setClip(x, buttonY, columnWidth - tabRight.getWidth(), tabHeight);
                if (first == cursor) {
                    if (buttonLeft != null) {
                        gfx.drawImage(buttonLeft, x, buttonY, 20);
                    }
                } else if (tabLeft != null) {
                    gfx.drawImage(tabLeft, x, buttonY, 20);
                } else {
                    System.out.println("niema");
                }
                for (; px < columnWidth; px += tabCenter.getWidth()) {
                    if (first == cursor) {
                        if (buttonCenter != null) {
                            gfx.drawImage(buttonCenter, x + px, buttonY, 20);
                        }
                    } else if (tabCenter != null) {
                        gfx.drawImage(tabCenter, x + px, buttonY, 20);
                    } else {
                        System.out.println("niema");
                    }
                }
                int rightX = columnWidth - tabRight.getWidth();
                gfx.setClip(x + rightX, buttonY, tabRight.getWidth(), tabHeight);
                // Column 1 reads 43 before any bet this round, 86 after the first bet and 44 after
                // a later one. Column 2 reads 45 or 47, or 46 once the player has nothing left.
                if (first == 0) text = getString(42);
                if (first == 1) {
                    if (noBetYet) {
                        text = getString(43);
                    } else if (!betPlaced) {
                        text = getString(86);
                    } else {
                        text = getString(44);
                    }
                }
                if (first == 2) {
                    if (noBetYet) {
                        text = getString(45);
                    } else {
                        text = getString(47);
                    }
                    if (playerChips - playerBet <= 0) text = getString(46);
                }
                if (first == 3) text = getString(48);
                int style;
                if (first == cursor) {
                    if (buttonRight != null) {
                        gfx.drawImage(buttonRight, x + rightX, buttonY, 20);
                    }
                    style = 4;
                } else {
                    if (buttonRight != null) {
                        gfx.drawImage(tabRight, x + rightX, buttonY, 20);
                    }
                    style = 0;
                }
                drawText(gfx, text, x + (columnWidth >> 1) - (measureText(text, 0, true) >> 1), buttonY + 7, 0, style, 0, 0);
                x += columnWidth;
            }
        }
        // Vertical step between panels: the panel height plus 2, at least one card cell plus 2, or
        // exactly one cell on the 96-pixel screen.
        int panelStep = panelImage.getHeight() + 2;
        if (panelStep < cellHeight + 2) panelStep = cellHeight + 2;
        if (width == 96) panelStep = cellHeight;
        int cpuPanelY = buttonY - panelStep;
        gfx.setClip(0, 0, width, height);
        gfx.drawImage(panelImage, 0, cpuPanelY, 20);
        drawText(gfx, getString(69), panelImage.getWidth() >> 3, cpuPanelY + 2, 0, 0, 0, 0);
        int x = panelImage.getWidth() + 2;
        int step = cellHalfWidth + 2;
        boolean isSmall = false;
        // If five cards at full spacing would pass the right edge, cards overlap at 15 pixels and
        // drawCard moves the suit token under the rank.
        if (x + step * 5 > width - 2) {
            step = 15;
            isSmall = true;
        }
        for (int i = 0; i < cardCount; i++) {
            // Card face value passed to `drawCard` is rank + 2, so 2..14. -1 means face down.
            int drawFlag = (cpuCards[i] >> 2) + 2;
            if (!showCpuCards) drawFlag = -1;
            if (i >= revealCount) drawFlag = -1;
            drawCard(gfx, x, cpuPanelY - 1, drawFlag, cpuCards[i] & 3, isSmall, false);
            x += step;
        }
        int chipsLeft = cpuChips - cpuBet;
        if (chipsLeft == 0) {
            text = getString(46);
        } else {
            text = new StringBuffer().append("$").append(Integer.toString(chipsLeft)).toString();
        }
        // The computer's free chips blink while it has just acted, and the player's while the
        // player is choosing: bit 3 of `tick` gives 8 ticks on and 8 off.
        if (state == STATE_CPU_RAISED && (tick & 15) < 8 || state != STATE_CPU_RAISED) {
            drawText(gfx, text, panelImage.getWidth() - 2 - measureText(text, 0, true) - 2, cpuPanelY + 2 + 16, 0, 0, 0, 0);
        }

        int playerPanelY = cpuPanelY - panelStep;
        gfx.setClip(0, 0, width, height);
        gfx.drawImage(panelImage, 0, playerPanelY, 20);
        drawText(gfx, getString(59), panelImage.getWidth() >> 3, playerPanelY + 2, 0, 0, 0, 0);
        x = panelImage.getWidth() + 2;
        step = cellHalfWidth + 2;
        isSmall = false;
        if (x + step * 5 > width - 2) {
            step = 15;
            isSmall = true;
        }
        if (!inDrawPhase) {
            for (int i = 0; i < cardCount; i++) {
                drawCard(gfx, x, playerPanelY - 1, (playerCards[i] >> 2) + 2, playerCards[i] & 3, isSmall, false);
                x += step;
            }
        } else {
            // In the draw phase `cursor` -5 to -1 maps to slots 0 to 4. That card blinks between
            // plain and outlined, and cards marked for redraw are shown face down.
            int focusedSlot = cursor + 5;
            for (int i = 0; i < cardCount; i++) {
                int drawFlag = (playerCards[i] >> 2) + 2;
                if (playerRedrawFlags[i]) drawFlag = -1;
                if (focusedSlot == i && (tick & 15) < 8) {
                    drawCard(gfx, x, playerPanelY - 1, drawFlag, playerCards[i] & 3, isSmall, true);
                } else {
                    drawCard(gfx, x, playerPanelY - 1, drawFlag, playerCards[i] & 3, isSmall, false);
                }
                x += step;
            }
        }
        chipsLeft = playerChips - playerBet;
        if (chipsLeft == 0) {
            text = getString(46);
        } else {
            text = new StringBuffer().append("$").append(Integer.toString(chipsLeft)).toString();
        }
        if (state == STATE_GAME && (tick & 15) < 8 || state != STATE_GAME) {
            drawText(gfx, text, panelImage.getWidth() - 2 - measureText(text, 0, true) - 2, playerPanelY + 2 + 16, 0, 0, 0, 0);
        }
        // `promptKey` -1 hides the prompt. Otherwise the lines from setPrompt are stacked so the
        // last one ends half a small line above `shadeTop`.
        if (promptKey != -1) {
            int textY = shadeTop - (smallLineHeight + 2) * menuLines.length - (smallLineHeight >> 1);
            for (int i = 0; i < menuLines.length; i++) {
                text = menuLines[i];
                drawText(gfx, text, width - measureText(text, 0, false) >> 1, textY, 0, 16, 0, 0);
                textY += smallLineHeight + 2;
            }
        }
    }

    /**
     * Starts a new hand: switches which side opens, clears the deck, deals and sorts five cards
     * for each side, takes `betSmall` from both as the opening stake, resets every per-hand flag
     * and enters STATE_ROUND_START with prompt 87.
     */
    private void startRound() {
        if (playerOpens) {
            playerOpens = false;
        } else {
            playerOpens = true;
        }
        noBetYet = true;
        betPlaced = false;

        // The deck is refilled every hand. `dealCard` can deal at most 52 cards before it has no
        // free card to return, and a hand uses at most 20 counting redraws.
        for (int i = 0; i < 52; i++) {
            deckUsed[i] = false;
        }

        for (int i = 0; i < 5; i++) {
            playerCards[i] = dealCard();
            cpuCards[i] = dealCard();
            playerRedrawFlags[i] = false;
            cpuRedrawFlags[i] = false;
        }
        // Insertion sort into slots pre-filled with 208, a value above any card index, so the
        // search for the insert position always stops in range. `classifyHand` and
        // `chooseCpuRedraws` rely on sorted hands.
        int[] arr = new int[5];
        for (int i = 0; i < 5; i++) arr[i] = 208;
        // Example: dealt 30, 4, 51, 12, 7. After three inserts the array is 4, 30, 51, 208, 208;
        // 12 stops at slot 1 and shifts the rest to give 4, 12, 30, 51, 208, and 7 then gives 4,
        // 7, 12, 30, 51.
        for (int i = 0; i < 5; i++) {
            int val = playerCards[i];
            int pos;
            for (pos = 0; pos < 5 && arr[pos] <= val; pos++) {}
            for (int j = 4; j > pos; j--) {
                arr[j] = arr[j - 1];
            }
            arr[pos] = val;
        }
        for (int i = 0; i < 5; i++) playerCards[i] = arr[i];
        for (int i = 0; i < 5; i++) arr[i] = 208;
        for (int i = 0; i < 5; i++) {
            int val = cpuCards[i];
            int pos;
            for (pos = 0; pos < 5 && arr[pos] <= val; pos++) {}
            for (int j = 4; j > pos; j--) {
                arr[j] = arr[j - 1];
            }
            arr[pos] = val;
        }
        for (int i = 0; i < 5; i++) {
            cpuCards[i] = arr[i];
        }
        // Both sides put in `betSmall` at once, so the pot starts at twice that amount, shown at
        // the top of the table.
        playerBet = betSmall;
        cpuBet = playerBet;
        pendingBet = 0;
        roundWager = 0;
        betKind = 0;
        lastMove = 0;

        // Column 1 is selected first; update clamps the betting columns to 1 to 3.
        cursor = 1;
        inBetting = false;
        inDrawPhase = false;
        drawDone = false;
        betCount = 0;
        cpuRedrawCount = 0;
        state = STATE_ROUND_START;
        tick = 0;
        setPrompt(87);
        setMessages(4, 6, -1);
    }

    /**
     * Sets the prompt shown on the table and wraps it to `menuLines`. -1 hides it. Several prompt
     * ids are assembled from parts: a subject (84/85, or 92/93, chosen by `noBetYet`) and
     * an action. Amounts or the hand name are appended to some of them.
     */
    private void setPrompt(int value) {
        promptKey = value;
        if (value == -1) {
            return;
        }
        if (!noBetYet) {
            // Once someone has bet, subject 85 is shown as 84. The prompts built below choose
            // between 84 and 85, or 92 and 93, in the same way.
            if (value == 85) value = 84;
            promptKey = value;
        }
        String text = getString(promptKey);
        // Prompts 79, 82 and 83 get the subject in front. Prompts 88 and 89 are shorthand for the
        // subject followed by 82 or 79.
        if (promptKey == 79 || promptKey == 82 || promptKey == 83) {
            if (!noBetYet) {
                text = new StringBuffer().append(getString(84)).append(" ").append(text).toString();
            } else {
                text = new StringBuffer().append(getString(85)).append(" ").append(text).toString();
            }
        } else if (promptKey == 88) {
            if (!noBetYet) {
                text = new StringBuffer().append(getString(84)).append(" ").append(getString(82)).toString();
            } else {
                text = new StringBuffer().append(getString(85)).append(" ").append(getString(82)).toString();
            }
        } else if (promptKey == 89) {
            if (!noBetYet) {
                text = new StringBuffer().append(getString(84)).append(" ").append(getString(79)).toString();
            } else {
                text = new StringBuffer().append(getString(85)).append(" ").append(getString(79)).toString();
            }
        }
        if (promptKey == 57) {
            if (playerOpens) {
                if (!noBetYet) {
                    text = new StringBuffer().append(getString(92)).append(" ").append(text).toString();
                } else {
                    text = new StringBuffer().append(getString(93)).append(" ").append(text).toString();
                }
            } else {
                if (!noBetYet) {
                    // When the computer opened, prompt 57 puts the backslash-N pair that wrapText
                    // treats as a forced line break and then text 83 with the computer's redraw
                    // count.
                    text = new StringBuffer().append(getString(92)).append("\\N").append(getString(83)).toString();
                } else {
                    text = new StringBuffer().append(getString(93)).append("\\N").append(getString(83)).toString();
                }
                text = new StringBuffer().append(text).append(" ").append(cpuRedrawCount).toString();
            }
        }
        if (promptKey == 94) {
            if (!noBetYet) {
                text = new StringBuffer().append(getString(92)).append(" ").append(text).toString();
            } else {
                text = new StringBuffer().append(getString(93)).append(" ").append(text).toString();
            }
        }
        if (promptKey == 95) {
            if (!noBetYet) {
                text = new StringBuffer().append(getString(92)).append(" ").append(getString(82)).toString();
            } else {
                text = new StringBuffer().append(getString(93)).append(" ").append(getString(82)).toString();
            }
        }
        // Prompts 96 and 97 announce the computer's raise `roundWager`; 98 and 99 announce the
        // player's raise `pendingBet`.
        if (promptKey == 96 || promptKey == 97) {
            text = new StringBuffer().append(text).append(" $").append(roundWager).append("!").toString();
        }
        if (promptKey == 98 || promptKey == 99) {
            text = new StringBuffer().append(text).append(" $").append(pendingBet).toString();
        }
        if (promptKey == 101 || promptKey == 83) {
            text = new StringBuffer().append(text).append(" ").append(cpuRedrawCount).toString();
        }
        // Hand names are strings 170 plus the classifyHand value, so ids 170 to 179.
        if (promptKey == 52) {
            text = new StringBuffer().append(text).append(" ").append(getString(170 + classifyHand(playerCards))).toString();
        }
        if (promptKey == 53) {
            text = new StringBuffer().append(text).append(" ").append(getString(170 + classifyHand(cpuCards))).toString();
        }
        // Wrapped with 10 pixels of margin on each side, in the small font that drawTable also
        // uses for the prompt.
        menuLines = wrapText(text, width - 20, 16, 0, 0);
    }

    /**
     * Applies a betting outcome. 1 is the player folding, 0 the computer folding, and 2 lets the
     * computer answer the current `pendingBet` with a fold (through case 0), a call or a raise. A
     * fold pays the folding side's bet to the other side at once and moves to STATE_SHOW_RESULT.
     * `tick` is reset at the end for whichever state follows.
     */
    private void applyChoice(int choice) {
        if (choice == 1) {
            // Chips only change hands here and at the showdown. Until then bets are recorded in
            // `playerBet` and `cpuBet`, which are still counted in the chip totals.
            cpuChips += playerBet;
            playerChips -= playerBet;
            playerBet = 0;
            cpuBet = 0;
            pendingBet = 0;
            roundWager = 0;
            state = STATE_SHOW_RESULT;
            setPrompt(102);
            tick = 0;
            lastMove = 1;
        } else if (choice == 0) {
            cpuChips -= cpuBet;
            playerChips += cpuBet;
            playerBet = 0;
            cpuBet = 0;
            pendingBet = 0;
            roundWager = 0;
            state = STATE_SHOW_RESULT;
            setPrompt(103);
            betKind = 1;
        } else if (choice == 2) {
            // The computer's response is shown in STATE_CPU_RAISED unless a branch below sets
            // another state.
            state = STATE_CPU_RAISED;
            int cpuHand = classifyHand(cpuCards);
            // A roll of 0..255 is compared with two cut-offs that depend on the computer's hand.
            // Below `foldCutoff` it folds, below `callCutoff` it calls, otherwise it raises.
            // Stronger hands get a lower `callCutoff`, so they raise more often.
            int randVal = randomInt(256);
            int foldCutoff;
            int callCutoff;
            // Example: with two pairs (2), a roll of 60 calls and 150 raises. With no match (0), a
            // roll of 50 folds, 100 calls and 220 raises.
            if (cpuHand == 0) {
                foldCutoff = 96;
                callCutoff = 210;
            } else if (cpuHand == 1) {
                foldCutoff = 0;
                callCutoff = 196;
            } else if (cpuHand == 2) {
                foldCutoff = 0;
                callCutoff = 90;
            } else if (cpuHand <= 6) {
                foldCutoff = 0;
                callCutoff = 50;
            } else {
                foldCutoff = 0;
                callCutoff = 16;
            }

            // After enough raises this hand, or when either side cannot afford another small bet,
            // the computer can neither raise (the roll is capped below `callCutoff`) nor fold
            // (`foldCutoff` becomes -10), so it always calls.
            if (betCount > 1 + randomInt(1)
                    || cpuChips - cpuBet - pendingBet < betSmall
                    || playerChips - playerBet - roundWager < betSmall) {
                if (randVal >= callCutoff) {
                    randVal = callCutoff - 1;
                }
                foldCutoff = -10;
            }

            if (randVal < foldCutoff) {
                applyChoice(0);
            } else if (randVal < callCutoff) {
                // A call adds the player's raise to `cpuBet`. When the computer opens a hand or a
                // round, `pendingBet` is 0, so the call is a check.
                cpuBet += pendingBet;
                // A call the computer cannot fully cover is capped at its whole stack, and
                // `roundWager` is cleared so the player owes nothing more.
                if (cpuChips - cpuBet < 0) {
                    cpuBet += cpuChips - cpuBet;
                    roundWager = 0;
                }
                pendingBet = 0;
                // After a call the next step depends on who opened the hand (`playerOpens`),
                // whether the draw has happened (`drawDone`) and the last move. The outcome is one
                // of: another betting turn for the player, the draw phase (the computer picks its
                // redraws), or the showdown.
                if (!playerOpens) {
                    if (!drawDone) {
                        // Computer opened, before the draw: if it has not just passed the turn
                        // (`lastMove` 2), can still afford a small bet and nobody has bet, it
                        // passes to the player with prompt 85 and waits in STATE_CPU_RAISED.
                        // Otherwise it picks its redraws and the player enters the draw phase with
                        // prompt 83.
                        if (lastMove != 2 && cpuChips - cpuBet >= betSmall && noBetYet) {
                            setPrompt(85);
                            state = STATE_CPU_RAISED;
                            lastMove = 2;
                            tick = 0;
                        } else {
                            cpuRedrawCount = chooseCpuRedraws();
                            setPrompt(83);
                            inDrawPhase = true;
                            drawDone = true;
                            state = STATE_GAME;
                            tick = 0;
                        }
                    } else if (noBetYet && cpuChips - cpuBet > 0) {
                        if (lastMove != 2 && noBetYet) {
                            setPrompt(85);
                            state = STATE_CPU_RAISED;
                            lastMove = 2;
                            tick = 0;
                        } else {
                            setPrompt(82);
                            showResult();
                        }
                    } else {
                        setPrompt(82);
                        showResult();
                    }
                } else if (!drawDone) {
                    // Player opened, before the draw: the call ends the betting and the draw
                    // starts. Prompt 89 follows a player check (`betKind` 2) and 79 any other
                    // action.
                    if (betKind == 2) {
                        setPrompt(89);
                        cpuRedrawCount = chooseCpuRedraws();
                        inDrawPhase = true;
                        drawDone = true;
                        state = STATE_GAME;
                        tick = 0;
                    } else {
                        setPrompt(79);
                        cpuRedrawCount = chooseCpuRedraws();
                        inDrawPhase = true;
                        drawDone = true;
                        state = STATE_GAME;
                        tick = 0;
                    }
                } else if (noBetYet && cpuChips - cpuBet > 0) {
                    if (betKind == 2) {
                        setPrompt(88);
                        showResult();
                    } else if (lastMove != 2) {
                        setPrompt(85);
                        state = STATE_CPU_RAISED;
                        lastMove = 2;
                        tick = 0;
                    } else {
                        setPrompt(82);
                        showResult();
                    }
                } else {
                    setPrompt(82);
                    showResult();
                }
            } else {
                // A raise first matches the player's raise in the same way as a call, capped at
                // the stack, before adding its own amount.
                cpuBet += pendingBet;
                if (cpuChips - cpuBet < 0) {
                    cpuBet += cpuChips - cpuBet;
                    roundWager = 0;
                }
                // `lastMove` 3 marks a computer raise; the check branches in update compare it
                // against 2.
                lastMove = 3;
                int raiseChoice = randomInt(256);
                // When randomInt(500) is below 40, the size ignores the hand: small below 96 of
                // 256, medium below 180, large otherwise. Otherwise the size follows the hand.
                // Example: three of a kind (3) raises small below 32, medium below 192 and large
                // above that.
                if (randomInt(500) < 40) {
                    if (raiseChoice < 96) {
                        roundWager = betSmall;
                    } else if (raiseChoice < 180) {
                        roundWager = betMedium;
                    } else {
                        roundWager = betLarge;
                    }
                } else {
                    if (cpuHand <= 1) {
                        if (raiseChoice < 190) {
                            roundWager = betSmall;
                        } else {
                            roundWager = betMedium;
                        }
                    } else if (cpuHand < 2) {
                        if (raiseChoice < 128) {
                            roundWager = betSmall;
                        } else {
                            roundWager = betMedium;
                        }
                    } else {
                        if (cpuHand < 4) {
                            if (raiseChoice < 32) {
                                roundWager = betSmall;
                            } else if (raiseChoice < 192) {
                                roundWager = betMedium;
                            } else {
                                roundWager = betLarge;
                            }
                        } else {
                            if (cpuHand < 6) {
                                if (raiseChoice < 128) {
                                    roundWager = betMedium;
                                } else {
                                    roundWager = betLarge;
                                }
                            } else if (raiseChoice < 48) {
                                roundWager = betMedium;
                            } else {
                                roundWager = betLarge;
                            }
                        }
                    }
                }

                // Sizes are reduced to what the computer's free chips can cover: large drops to
                // medium and medium to small.
                if (cpuChips - cpuBet < betLarge && roundWager >= betLarge) {
                    roundWager = betMedium;
                }
                if (cpuChips - cpuBet < betMedium && roundWager >= betMedium) {
                    roundWager = betSmall;
                }
                cpuBet += roundWager;
                // If even the reduced size overshoots the stack, the raise shrinks by the excess
                // and the computer goes all in. Example: cpuChips 100, cpuBet 95, raise 10 gives
                // cpuBet 105, so the raise becomes 5 and cpuBet 100.
                if (cpuChips - cpuBet < 0) {
                    roundWager += cpuChips - cpuBet;
                    cpuBet += cpuChips - cpuBet;
                }
                // The first raise of a betting round clears `noBetYet` and shows prompt 97; later
                // raises set `betPlaced` and show 96. Both prompts include `roundWager`.
                if (noBetYet) {
                    noBetYet = false;
                    setPrompt(97);
                } else {
                    if (!betPlaced) betPlaced = true;
                    setPrompt(96);
                }
                pendingBet = 0;
                // `betCount` counts the computer's raises this round. Once it passes the threshold
                // checked above, the computer only calls.
                betCount++;
            }
        }
        tick = 0;
    }

    /**
     * Ends the match. It resets the starting stacks for the next match by progress tier (under 2
     * levels 200, under 5 levels 400, else 600) and clears the bets. A win then enters
     * STATE_VICTORY with prompt 104 plus randomInt(2) and sound 2; a loss enters STATE_GAME_OVER
     * with prompt 106 plus randomInt(2) and sound 1.
     */
    private void endGame(boolean playerWon) {
        if (levelCount < 2) {
            startChipsA = 200;
            startChipsB = 200;
            scaleFactor = 200;
        } else if (levelCount < 5) {
            startChipsA = 400;
            startChipsB = 400;
            scaleFactor = 400;
        } else {
            startChipsA = 600;
            startChipsB = 600;
            scaleFactor = 600;
        }
        playerBet = 0;
        cpuBet = 0;
        pendingBet = 0;
        roundWager = 0;
        tick = 0;
        if (playerWon) {
            state = STATE_VICTORY;
            setPrompt(104 + randomInt(2));
            playSound(2);
            return;
        }
        // A loss zeroes the player's chips, and with no level progress `startChipsA` is also set
        // to 0.
        playerChips = 0;
        state = STATE_GAME_OVER;
        if (levelCount == 0) {
            startChipsA = 0;
        }
        setPrompt(106 + randomInt(2));
        playSound(1);
    }

    /**
     * Marks in `cpuRedrawFlags` which of the computer's cards to redraw, and returns how many were
     * marked for the prompt. Positions refer to the hand as sorted by `startRound`, which matches
     * the order rebuilt here. Only ranks matter from here on.
     */
    private int chooseCpuRedraws() {
        int result = 0;
        int cpuHand = classifyHand(cpuCards);
        int[] arr = new int[5];
        for (int i = 0; i < 5; i++) arr[i] = 208;
        for (int i = 0; i < 5; i++) {
            int val = cpuCards[i];
            int pos;
            for (pos = 0; pos < 5 && arr[pos] <= val; pos++) {}
            for (int j = 4; j > pos; j--) {
                arr[j] = arr[j - 1];
            }
            arr[pos] = val;
        }
        for (int i = 0; i < 5; i++) {
            arr[i] >>= 2;
        }
        // With no match (0), the lowest 3 + randomInt(2) cards are marked.
        if (cpuHand == 0) {
            result = 3 + randomInt(2);
            for (int i = 0; i < result; i++) {
                cpuRedrawFlags[i] = true;
            }
        } else {
            // With one pair, cards are marked from the low end and both cards of the pair are
            // skipped. Example: ranks 2, 5, 5, 8, 11 with two to mark: slot 0 is marked, slots 1
            // and 2 are skipped as the pair, slot 3 is marked.
            if (cpuHand == 1) {
                result = 2 + randomInt(1);
                int remaining = result;
                for (int i = 0; i < 4 && remaining > 0; i++) {
                    if (arr[i] != arr[i + 1]) {
                        cpuRedrawFlags[i] = true;
                        remaining--;
                    } else {
                        i++;
                    }
                }
                if (remaining <= 0) {
                    return result;
                }
            } else if (cpuHand == 2) {
                // With two pairs, the odd card is marked unless randomInt(255) is below 32. The
                // scan marks the first card that differs from its right neighbour, skipping each
                // pair. Example: 3, 3, 7, 9, 9 skips slots 0 and 1 and marks slot 2.
                int random = randomInt(255);
                if (random < 32) {
                    result = 0;
                } else {
                    result = 1;
                }
                if (result <= 0) return result;
                int remaining = 1;
                for (int i = 0; i < 4 && remaining > 0; i++) {
                    if (arr[i] != arr[i + 1]) {
                        cpuRedrawFlags[i] = true;
                        remaining--;
                    } else {
                        i++;
                    }
                }
                if (remaining <= 0) {
                    return result;
                }
            } else {
                // With three of a kind, the scan marks cards outside the triple among slots 0 to
                // 2. When the triple is at the low end, the scan jumps past it and the marks fall
                // on slot 4, then slot 3. Example: 9, 9, 9, 11, 12 with one mark replaces the 12.
                if (cpuHand == 3) {
                    if ((result = 1 + randomInt(1)) > 0) {
                        int remaining = result;
                        for (int i = 0; i < 3 && remaining > 0; i++) {
                            if (arr[i] == arr[i + 1] && arr[i] == arr[i + 2]) {
                                i += 2;
                            } else {
                                cpuRedrawFlags[i] = true;
                                remaining--;
                            }
                        }
                        if (remaining > 0) {
                            cpuRedrawFlags[4] = true;
                            if (--remaining > 0) {
                                cpuRedrawFlags[3] = true;
                            }
                            return result;
                        }
                    }
                    return result;
                }
                // Straights, flushes, full houses and straight flushes keep all five cards; only
                // four of a kind is handled further.
                if (cpuHand != 7) {
                    return result;
                }
                // Four of a kind redraws its odd card unless randomInt(255) is below 64: slot 0
                // when it differs from slot 1, otherwise slot 4.
                int random = randomInt(255);
                if (random < 64) {
                    result = 0;
                } else {
                    result = 1;
                }
                if (result <= 0) return result;
                if (arr[0] != arr[1]) {
                    cpuRedrawFlags[0] = true;
                    return result;
                }
            }
            // Reached when the pair or two-pair scan left a mark unplaced, or with four of a kind
            // whose odd card is the highest; in each case slot 4 is the card to replace.
            cpuRedrawFlags[4] = true;
        }
        return result;
    }

    /**
     * Enters the showdown with `tick` at 0; update then runs its timeline there.
     */
    private void showResult() {
        System.out.println("calc result");
        state = STATE_SHOWDOWN;
        tick = 0;
    }

    /**
     * Picks an unused card index from 0 to 51. It walks a random number of steps around the deck
     * from 0, and on a used card walks again from there with shorter random steps, up to four
     * walks in total, then steps forward to the next free card. The result is marked used, so it
     * cannot be dealt again until startRound clears the deck.
     */
    private int dealCard() {
        int value = randomInt(120 + randomInt(100));
        int index = 0;
        for (int attempt = 0; attempt < 4; attempt++) {
            while (value-- > 0) {
                if (++index >= 52) {
                    index = 0;
                }
            }
            if (!deckUsed[index]) {
                break;
            }
            value = randomInt(50);
        }
        while (deckUsed[index]) {
            if (++index >= 52) {
                index = 0;
            }
        }
        deckUsed[index] = true;
        return index;
    }

    /**
     * Draws a card at (x, y). `value` -1 draws the face-down half of the cell. Otherwise it draws
     * the face half, a suit token in the bottom-right corner (`suit` selects one of four rows of
     * `tokenImage`), and the rank at top-left from `pipImage`, which has 14 rows. `useAltLayout`
     * moves the token under the rank for the overlapped narrow layout. `drawBorder` outlines the
     * card to show it is selected.
     */
    private void drawCard(Graphics gfx, int x, int y, int value, int suit, boolean useAltLayout, boolean drawBorder) {
        int origX = x;
        int origY = y;
        gfx.setClip(x, y, cellHalfWidth, cellHeight);
        if (value == -1) {
            gfx.drawImage(cellBackground, x, y, 20);
        } else {
            // Drawing the cell image half a width to the left shows its right half through the
            // clip as the card face; the left half drawn at `x` above is the card back.
            gfx.drawImage(cellBackground, x - cellHalfWidth, y, 20);
            int tokenWidth = tokenImage.getWidth();
            int tokenHeight = tokenImage.getHeight() >> 2;
            int tokenX = x - tokenWidth + cellHalfWidth;
            int tokenY = y - tokenHeight + cellHeight;
            tokenX -= 3;
            tokenY -= 3;
            x += 3;
            y += 3;
            if (useAltLayout) {
                tokenX = x;
            }
            gfx.setClip(tokenX, tokenY, tokenWidth, tokenHeight);
            // Suit `suit` is shown by drawing the token strip that many rows higher, so only its
            // row falls inside the clip.
            gfx.drawImage(tokenImage, tokenX, tokenY - suit * tokenHeight, 20);
            int pipWidth = pipImage.getWidth();
            int pipHeight = pipImage.getHeight() / 14;
            gfx.setClip(x, y, pipWidth, pipHeight);
            if (suit != 1 && suit != 2) gfx.setColor(BLACK_COLOR);
            else gfx.setColor(PIP_COLOR);

            // Rank rows: values 2 to 9 use rows 6 to 13 (value plus 4), 10 is two glyphs from rows
            // 5 and 4 side by side moved 2 pixels left, 11 to 13 use rows 1 to 3, and 14 uses row
            // 0. The colour is filled behind each glyph cell before the glyph is drawn. Example:
            // card index 37 has rank 9, value 11, row 1.
            if (value < 11) {
                if (value == 10) {
                    x -= 2;
                    gfx.fillRect(x, y, pipWidth, pipHeight);
                    gfx.drawImage(pipImage, x, y - pipHeight * 5, 20);
                    int secondX = x + (pipWidth + 1);
                    gfx.setClip(secondX, y, pipWidth, pipHeight);
                    gfx.fillRect(secondX, y, pipWidth, pipHeight);
                    gfx.drawImage(pipImage, secondX, y - pipHeight * 4, 20);
                } else {
                    value += 4;
                    gfx.fillRect(x, y, pipWidth, pipHeight);
                    gfx.drawImage(pipImage, x, y - value * pipHeight, 20);
                }
            } else {
                gfx.fillRect(x, y, pipWidth, pipHeight);
                if (value == 11) gfx.drawImage(pipImage, x, y - pipHeight * 1, 20);
                else if (value == 12) gfx.drawImage(pipImage, x, y - pipHeight * 2, 20);
                else if (value == 13) gfx.drawImage(pipImage, x, y - pipHeight * 3, 20);
                else if (value == 14) gfx.drawImage(pipImage, x, y, 20);
            }
        }

        // Two nested rectangles, one just inside and one just outside the cell, outline the
        // focused card.
        if (drawBorder) {
            gfx.setClip(0, 0, width, height);
            gfx.setColor(outlineColor);
            gfx.drawRect(origX, origY, cellHalfWidth - 1, cellHeight - 1);
            gfx.drawRect(origX - 1, origY - 1, cellHalfWidth + 1, cellHeight + 1);
        }
    }

    /**
     * Ranks a five-card hand from 0 to 9: 0 no match, 1 one pair, 2 two pairs, 3 three of a kind,
     * 4 five ranks in a row, 5 five cards of one suit, 6 three of a kind plus a pair, 7 four of a
     * kind, 8 a run in one suit, 9 that run beginning at value 10. It sorts a copy by card index,
     * which also orders by rank since rank is index >> 2, then tests from the strongest pattern
     * down so each hand gets its highest match.
     */
    private static int classifyHand(int[] cards) {
        int[] arr = new int[5];
        for (int k = 0; k < 5; k++) arr[k] = 208;
        for (int k = 0; k < 5; k++) {
            int card = cards[k];
            int pos;
            for (pos = 0; pos < 5 && arr[pos] <= card; pos++) {}
            for (int j = 4; j > pos; j--) {
                arr[j] = arr[j - 1];
            }
            arr[pos] = card;
        }
        int i;
        // The suit is the low two bits, so a flush means every neighbouring pair has the same low
        // bits.
        for (i = 0; i < 4 && (arr[i + 1] & 3) - (arr[i] & 3) == 0; i++) {}
        boolean flush = false;
        if (i == 4) {
            flush = true;
        }
        int run = 0;
        int runEnd = 4;
        // When the highest rank is 12 and the fourth card has rank 3, the run check ends at the
        // fourth card. This lets the highest rank close a straight with the four lowest ranks.
        if (arr[4] >> 2 == 12 && arr[3] >> 2 == 3) {
            runEnd = 3;
        }
        for (; run < runEnd && (arr[run + 1] >> 2) - (arr[run] >> 2) == 1; run++) {}
        // Example: ranks 0, 1, 2, 3, 12 stop at slot 3 with run 3 equal to runEnd; ranks 4 to 8
        // run through to slot 4.
        if (run == runEnd) {
            if (!flush) {
                return 4;
            }
            // arr[0] holds the lowest card; a value (rank + 2) of 10 means the run covers values
            // 10 to 14.
            if ((arr[0] >> 2) + 2 == 10) {
                return 9;
            }
            return 8;
        }
        if (flush) {
            return 5;
        }
        // In a sorted hand, four equal ranks occupy slots 0 to 3 or 1 to 4.
        for (int start = 0; start <= 1; start++) {
            int end = start + 3;
            int j;
            for (j = start; j < end && (arr[j + 1] >> 2) - (arr[j] >> 2) == 0; j++) {}
            if (j == end) {
                return 7;
            }
        }
        // Three equal ranks occupy slots 0 to 2, 1 to 3 or 2 to 4. With the middle placement the
        // other two cards lie on opposite sides and cannot pair; with the other two, a pair in the
        // remaining two slots makes 6. Example: 5, 5, 5, 9, 9 has the triple at 0 and equal slots
        // 3 and 4, so 6.
        for (int start = 0; start <= 2; start++) {
            int end = start + 2;
            int j;
            for (j = start; j < end && (arr[j + 1] >> 2) - (arr[j] >> 2) == 0; j++) {}
            if (j == end) {
                if (start == 1) {
                    return 3;
                }
                int other;
                if (start == 0) {
                    other = 3;
                } else {
                    other = 0;
                }
                if ((arr[other + 1] >> 2) - (arr[other] >> 2) == 0) {
                    return 6;
                }
                return 3;
            }
        }
        // Counts equal neighbours. Three and four of a kind have already returned, so each count
        // is a separate pair. Example: 3, 3, 7, 9, 9 counts 2 and returns 2.
        int pairCount = 0;
        for (int start = 0; start < 4; start++) {
            int end = start + 1;
            int j;
            for (j = start; j < end && (arr[j + 1] >> 2) - (arr[j] >> 2) == 0; j++) {}
            if (j == end) {
                pairCount++;
            }
        }
        if (pairCount == 1) return 1;
        if (pairCount == 2) return 2;
        return 0;
    }

    /**
     * Switches to `newState`. It drops the previous screen's images and wrapped lines, clears
     * keys, runs the collector twice around a 100 ms sleep, resets `tick`, `loadStep`, `cursor`
     * and `paused`, and then loads what the new state needs. With `loadPending` set it shows
     * STATE_TRANSITION instead and defers the load. Several branches call changeState again, so a
     * call can end in a different state than the one requested.
     */
    private void changeState(int newState) {
        repaintPending = false;
        state = newState;
        background = null;
        overlay = null;
        menuLines = null;
        clearKeys();
        // Images are released and collected before the next screen loads, so the old and new
        // images are not needed in memory at the same time.
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
        runtime.gc();
        showMessage = true;
        tick = 0;
        loadStep = 0;
        cursor = 0;
        paused = false;
        // The flag is cleared before the transition starts, so the transition's own call back to
        // changeState performs the real load.
        if (loadPending) {
            loadPending = false;
            pendingState = newState;
            state = STATE_TRANSITION;
            setMessages(-1, -1, 11);
            repaintPending = true;
            return;
        }
        // Entering a match plays sound 5, picks the level background, sizes the buttons and bets,
        // fills both stacks and deals the first hand.
        if (state == STATE_GAME) {
            playSound(5);
            int picture = levelCount + 1;
            // Once every level is finished (`gameData[8]` 1), a random unlocked level is used;
            // otherwise the current level. `levelIndex` records the choice for the gallery and
            // cutscene.
            if (gameData[8] == 1) {
                picture = randomInt(levelCount) + 1;
                background = loadImage("G0" + picture);
            } else {
                background = loadImage("G0" + picture);
            }
            levelIndex = picture - 1;

            // `columnWidth` is the widest button label (ids 42 to 48) in the large font plus 10,
            // so every table button shares one width.
            columnWidth = measureText(getString(42), 0, true);
            int labelWidth;
            if ((labelWidth = measureText(getString(43), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            if ((labelWidth = measureText(getString(44), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            if ((labelWidth = measureText(getString(45), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            if ((labelWidth = measureText(getString(46), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            if ((labelWidth = measureText(getString(47), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            if ((labelWidth = measureText(getString(48), 0, true)) > columnWidth) {
                columnWidth = labelWidth;
            }
            columnWidth += 10;
            // Bet sizes scale with the tier: 200 gives 10/20/30, 400 gives 20/40/60 and 600 gives
            // 30/60/90.
            betSmall = 10 * (scaleFactor / 200);
            betMedium = 20 * (scaleFactor / 200);
            betLarge = 30 * (scaleFactor / 200);
            playerChips = startChipsA;
            cpuChips = startChipsB;
            playerBet = 0;
            cpuBet = 0;
            pendingBet = 0;
            roundWager = 0;
            // startRound flips `playerOpens`, so clearing it here means the player opens the first
            // hand of every match.
            playerOpens = false;
            scoreShown = false;
            startRound();
            inBetting = false;
        } else if (state == STATE_LOADING) {
            posX = 0;
            posY = 0;
            driftTimer = 20;
            velX = randomInt(64) - 32;
            velY = randomInt(64) - 32;
            driftX = 0;
            driftY = 0;
            showMessage = false;
            background = loadImage("VIVIDLOGO");
            logoIsAnim = true;
            if (background == null) {
                logoIsAnim = false;
                background = loadImage("VIVID_LOGO");
            } else {
                logoAnim = createAnimation("VIVIDLOGO", 0, 0, width, height, 4);
                logoAnim.image = background;
                logoAnim.setPlaying(true);
            }
        } else if (state == STATE_LANGUAGE_SELECT) {
            // The language screen shows the current language's labels; the right hint appears only
            // when the screen was opened from options (`pendingLanguage` not -1).
            background = loadImage("BG");
            overlay = loadImage("AR");
            int labelBase = language << 2;
            hintTop = labels[labelBase + 2];
            if (pendingLanguage != -1) {
                hintBottom = labels[labelBase + 3];
            } else {
                hintBottom = "";
            }
            message = "";
        } else if (state == STATE_DISCLAIMER) {
            showMessage = false;
            background = loadImage("L1");
        } else if (state == STATE_MUSIC_TOGGLE) {
            background = loadImage("BG");
            // A stored music mode of 0 means it has not been set yet; it becomes 1 and is stored.
            if (gameData[3] == 0) {
                musicMode = 1;
                gameData[3] = musicMode;
            } else {
                musicMode = gameData[3];
            }
            // Label 0 wrapped with 20 pixels of margin on each side in the small font.
            menuLines = wrapLabel(0, width - 40, 20);
            showMessage = false;
        } else if (state == STATE_TITLE) {
            background = loadImage("LG");
            setMessages(-1, -1, 10);
            showMessage = true;
            playSound(0);
        } else if (state == STATE_MAIN_MENU) {
            background = loadImage("BG");
            overlay = loadImage("ML1");
            setMessages(4, -1, -1);
            // Continue is offered only while `gameData[8]` is 0, that is until the last level has
            // been finished.
            if (gameData[8] != 0) {
                canContinue = false;
            } else {
                canContinue = true;
            }
            playSound(0);
        } else if (state == STATE_NAME_ENTRY) {
            cursor = 0;
            background = loadImage("BG");
            setMessages(4, 6, -1);
        } else if (state == STATE_OPTIONS_MENU) {
            background = loadImage("BG");
            setMessages(3, 6, -1);
        } else if (state == STATE_GALLERY) {
            // Without progress the gallery shows text 160. With progress it shows the background
            // for `levelIndex`, with the counter as the message when more than one level is
            // unlocked, for example 2/3.
            if (levelCount != 0) {
                background = loadImage("G0" + (levelIndex + 1));
                overlay = loadImage("AR");
                if (levelCount <= 1) {
                    message = "";
                } else {
                    message = new StringBuffer().append(Integer.toString(levelIndex + 1)).append("/").append(Integer.toString(levelCount)).toString();
                }
            } else {
                background = loadImage("BG");
                menuLines = wrapLabel(160, width - 10, 16);
                setMessages(-1, 6, -1);
            }
        } else if (state == STATE_CUTSCENE) {
            background = loadImage("G0" + (levelIndex + 1));
            setMessages(-1, -1, 10);
        } else if (state == STATE_NEXT_LEVEL) {
            // Advances a level after a win. If the next level's background exists, progress is
            // saved and the cutscene shows it. If not, the last level is finished: the credits
            // scroll is shown and `gameData[8]` is set, so later matches pick random levels.
            // `changeState(STATE_CUTSCENE)` is called first, then `state` is overwritten, reusing
            // the cutscene's loaded background.
            if (gameData[8] == 0) {
                levelCount++;
                levelIndex = levelCount - 1;
                background = loadImage("G0" + (levelIndex + 2));
                if (background != null) {
                    gameData[4] = levelCount;
                    saveData();
                    changeState(STATE_CUTSCENE);
                } else {
                    background = loadImage("G0" + (levelIndex + 1));
                    if (background == null) {
                        levelCount--;
                        levelIndex = levelCount - 1;
                    }
                    gameData[4] = levelCount;
                    changeState(STATE_CUTSCENE);
                    if (gameData[8] == 0) {
                        state = STATE_CREDITS_SCROLL;
                        menuLines = wrapLabel(32, width - 10, 16);
                        gameData[8] = 1;
                    }
                    saveData();
                }
            } else {
                changeState(STATE_CUTSCENE);
            }
        } else if (state == STATE_NEW_GAME_PROMPT) {
            // Clears progress and saves, then goes to the main menu; this state is not shown on
            // screen.
            levelCount = 0;
            gameData[4] = levelCount;
            saveData();
            changeState(STATE_MAIN_MENU);
        } else if (state == STATE_ABOUT) {
            background = loadImage("BG");
            setMessages(-1, 6, -1);
            menuLines = wrapLabel(25, width - 10, 16);
        } else if (state == STATE_HELP) {
            background = loadImage("BG");
            setMessages(-1, 6, -1);
            menuLines = wrapLabel(130, width - 10, 16);
        } else if (state == STATE_STORY) {
            // The story screen has no footer hints; its text is wrapped 2 pixels in from each side
            // and drawn over the LG1 picture.
            showMessage = false;
            background = loadImage("LG1");
            menuLines = wrapLabel(41, width - 4, 16);
            overlayY = 0;
        }
        repaintPending = true;
    }

    /**
     * Stops the clip started last and records that nothing is playing.
     */
    private void stopCurrentSound() {
        if (playingSound != -1) {
            sounds[playingSound].stop();
            playingSound = -1;
        }
    }

    /**
     * Starts clip `soundId` unless it is already playing. Any playing clip is stopped first, and
     * the new one starts only when sound is enabled and `musicMode` is 1: ids 0 and 5 loop (count
     * -1) and the others play once. An id of -1 only stops.
     */
    private void playSound(int soundId) {
        if (soundId == playingSound && soundId != -1) {
            return;
        }
        stopCurrentSound();
        if (playingSound == -1 && musicMode == 1 && soundId != -1 && soundEnabled) {
            if (soundId != 0 && soundId != 5) {
                sounds[soundId].play(1);
            } else {
                sounds[soundId].play(-1);
            }
            playingSound = soundId;
        }
    }

    /**
     * Advances one tick: moves the background drift, then runs the input and timing logic of the
     * current state. Most branches return right after changing state or consuming a key, so the
     * keys read later in the same branch wait for the next tick.
     */
    public final void update() {
        tick++;
        // When `driftTimer` runs out, new random accelerations are chosen. The speed reverses its
        // acceleration once its size passes 1280, which turns it back.
        if (driftTimer == 0) {
            driftTimer = randomInt(30);
            velX = randomInt(24) - 12;
            velY = randomInt(24) - 12;
        }
        driftX += velX;
        driftY += velY;
        posX += driftX;
        posY += driftY;
        if (Math.abs(driftX) > 1280) velX = -velX;
        if (Math.abs(driftY) > 1280) velY = -velY;
        driftTimer--;
        // Shows the computer's action for 90 ticks (fire skips ahead by jumping to 91), then
        // returns the turn to STATE_GAME with prompt 49 when the player opened, or with no prompt.
        if (state == STATE_CPU_RAISED) {
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                if (firePressed || fireQueued) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 91;
                }
                if (tick > 90) {
                    tick = 0;
                    state = STATE_GAME;
                    if (playerOpens) {
                        setPrompt(49);
                        return;
                    }
                    setPrompt(-1);
                    return;
                }
            } else {
                // While paused, `tick` is decremented to undo this tick's increment, so the timer
                // stands still. Back leaves the match for the main menu, and menu resumes with
                // hints 28 and 6.
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_SHOWDOWN) {
            // Showdown timeline: at tick 90 the player's hand is named, at 180 the computer's hand
            // is named and its cards start turning over, at 270 the hands are compared and the
            // chips settled, and after 360 the next hand starts or the match ends. Fire jumps to
            // the next of these marks.
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    tick--;
                    return;
                }
                // The checks run from the latest mark down, so one press advances one mark. A
                // press landing exactly on 90, 180 or 270 matches no range and is handled on the
                // next tick.
                if ((firePressed || fireQueued) && tick > 270) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 361;
                }
                if ((firePressed || fireQueued) && tick > 180 && tick < 270) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 270;
                }
                if ((firePressed || fireQueued) && tick > 90 && tick < 180) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 180;
                }
                if ((firePressed || fireQueued) && tick < 90) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 90;
                }
                if (tick == 90) {
                    setPrompt(52);
                    return;
                }
                if (tick == 180) {
                    setPrompt(53);
                    return;
                }
                if (tick == 270) {
                    // Results: 1 the player wins, 2 the computer wins, 3 a tie. `outcome` starts
                    // as a tie.
                    int outcome = 3;
                    // Sorted rank-only copies (card index >> 2) for the tie-breaks. The 208 fill
                    // is larger than any rank, so each insertion stops inside the array.
                    int[] playerSort = new int[5];
                    int[] cpuSort = new int[5];
                    for (int k = 0; k < 5; k++) {
                        playerSort[k] = 208;
                        cpuSort[k] = 208;
                    }
                    for (int k = 0; k < 5; k++) {
                        int playerHigh = playerCards[k] >> 2;
                        int pos;
                        for (pos = 0; pos < 5 && playerSort[pos] <= playerHigh; pos++) {}
                        for (int m = 4; m > pos; m--) {
                            playerSort[m] = playerSort[m - 1];
                        }
                        playerSort[pos] = playerHigh;

                        int cpuHigh = cpuCards[k] >> 2;
                        for (pos = 0; pos < 5 && cpuSort[pos] <= cpuHigh; pos++) {}
                        for (int m = 4; m > pos; m--) {
                            cpuSort[m] = cpuSort[m - 1];
                        }
                        cpuSort[pos] = cpuHigh;
                    }
                    int playerHand = classifyHand(playerCards);
                    int result;
                    compare: {
                        int cpuHand;
                        if ((cpuHand = classifyHand(cpuCards)) == playerHand) {
                            int playerMain = 0;
                            int playerKicker = 0;
                            int cpuMain = 0;
                            int cpuKicker = 0;
                            if (cpuHand == 0) {
                                // No match on either side: ranks are compared from the highest
                                // down, and the first difference decides.
                                for (int k = 4; k >= 0; k--) {
                                    if (playerSort[k] > cpuSort[k]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[k] < cpuSort[k]) {
                                        result = 2;
                                        break compare;
                                    }
                                }
                                result = 3;
                            } else {
                                if (cpuHand == 1) {
                                    // One pair: `playerMain` moves down from slot 4 until it
                                    // reaches the upper card of the pair. Example: 2, 5, 5, 8, 11
                                    // stops at slot 2, so the pair of 5s is compared first.
                                    playerMain = 4;
                                    cpuMain = 4;
                                    if (playerSort[4] != playerSort[3]) {
                                        playerMain--;
                                        if (playerSort[3] != playerSort[2]) {
                                            playerMain--;
                                            if (playerSort[2] != playerSort[1]) {
                                                playerMain--;
                                            }
                                        }
                                    }
                                    if (cpuSort[4] != cpuSort[3]) {
                                        cpuMain--;
                                        if (cpuSort[3] != cpuSort[2]) {
                                            cpuMain--;
                                            if (cpuSort[2] != cpuSort[1]) {
                                                cpuMain--;
                                            }
                                        }
                                    }
                                    if (playerSort[playerMain] > cpuSort[cpuMain]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[playerMain] < cpuSort[cpuMain]) {
                                        result = 2;
                                        break compare;
                                    }
                                    // Kickers are compared from the top down, skipping both pair
                                    // slots: they start at 4, or at 2 when the pair is at 3 and 4,
                                    // and jump from the pair's upper slot to two below it.
                                    // Example: for 2, 5, 5, 8, 11 the order is 11, 8, 2.
                                    playerKicker = 4;
                                    cpuKicker = 4;
                                    if (playerMain == 4) {
                                        playerKicker = playerMain - 2;
                                    }
                                    if (cpuMain == 4) {
                                        cpuKicker = cpuMain - 2;
                                    }
                                    for (int k = 0; k < 3; k++) {
                                        if (playerSort[playerKicker] > cpuSort[cpuKicker]) {
                                            result = 1;
                                            break compare;
                                        }
                                        if (playerSort[playerKicker] < cpuSort[cpuKicker]) {
                                            result = 2;
                                            break compare;
                                        }
                                        playerKicker--;
                                        cpuKicker--;
                                        if (playerKicker == playerMain) {
                                            playerKicker = playerMain - 2;
                                        }
                                        if (cpuKicker == cpuMain) {
                                            cpuKicker = cpuMain - 2;
                                        }
                                    }
                                }
                                if (cpuHand == 2) {
                                    // Two pairs: the main index first finds the upper pair (slot
                                    // 4, or slot 3 when slot 4 is the odd card) and then the lower
                                    // pair two slots below. The odd card's slot becomes the
                                    // kicker, defaulting to 0. Example: 3, 3, 7, 9, 9 compares 9,
                                    // then 3, then the kicker 7.
                                    playerMain = 4;
                                    cpuMain = 4;
                                    if (playerSort[4] != playerSort[3]) {
                                        playerKicker = 4;
                                        playerMain--;
                                    }
                                    if (cpuSort[4] != cpuSort[3]) {
                                        cpuKicker = 4;
                                        cpuMain--;
                                    }
                                    if (playerSort[playerMain] > cpuSort[cpuMain]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[playerMain] < cpuSort[cpuMain]) {
                                        result = 2;
                                        break compare;
                                    }
                                    playerMain -= 2;
                                    cpuMain -= 2;
                                    if (playerSort[playerMain] != playerSort[playerMain - 1]) {
                                        playerKicker = playerMain;
                                        playerMain--;
                                    }
                                    if (cpuSort[cpuMain] != cpuSort[cpuMain - 1]) {
                                        cpuKicker = cpuMain;
                                        cpuMain--;
                                    }
                                    if (playerSort[playerMain] > cpuSort[cpuMain]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[playerMain] < cpuSort[cpuMain]) {
                                        result = 2;
                                        break compare;
                                    }
                                    if (playerSort[playerKicker] > cpuSort[cpuKicker]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[playerKicker] < cpuSort[cpuKicker]) {
                                        result = 2;
                                        break compare;
                                    }
                                }
                                if (cpuHand == 3) {
                                    // Three of a kind: the main index moves up from 0 to the first
                                    // slot of the triple, whose rank is compared first.
                                    if (playerSort[playerMain] != playerSort[playerMain + 1]) {
                                        playerMain++;
                                        if (playerSort[playerMain] != playerSort[playerMain + 1]) {
                                            playerMain++;
                                        }
                                    }
                                    if (cpuSort[cpuMain] != cpuSort[cpuMain + 1]) {
                                        cpuMain++;
                                        if (cpuSort[cpuMain] != cpuSort[cpuMain + 1]) {
                                            cpuMain++;
                                        }
                                    }
                                    if (playerSort[playerMain] > cpuSort[cpuMain]) {
                                        result = 1;
                                        break compare;
                                    }
                                    if (playerSort[playerMain] < cpuSort[cpuMain]) {
                                        result = 2;
                                        break compare;
                                    }
                                    playerKicker = 4;
                                    cpuKicker = 4;
                                    // Kickers start at slot 4, or just below the triple when the
                                    // triple reaches slot 4, and skip the triple while counting
                                    // down. Example: 4, 9, 9, 9, 12 compares 12 and then 4.
                                    if (4 < playerMain + 3 && 4 >= playerMain) {
                                        playerKicker = playerMain - 1;
                                    }
                                    if (4 < cpuMain + 3 && 4 >= cpuMain) {
                                        cpuKicker = cpuMain - 1;
                                    }
                                    while (playerKicker >= 0 && cpuKicker >= 0) {
                                        if (playerSort[playerKicker] > cpuSort[cpuKicker]) {
                                            result = 1;
                                            break compare;
                                        }
                                        if (playerSort[playerKicker] < cpuSort[cpuKicker]) {
                                            result = 2;
                                            break compare;
                                        }
                                        playerKicker--;
                                        cpuKicker--;
                                        if (playerKicker < playerMain + 3 && playerKicker >= playerMain) {
                                            playerKicker = playerMain - 1;
                                        }
                                        if (cpuKicker < cpuMain + 3 && cpuKicker >= cpuMain) {
                                            cpuKicker = cpuMain - 1;
                                        }
                                    }
                                }
                                if (cpuHand == 4 || cpuHand == 8) {
                                    // Straights and straight flushes compare their top card. The
                                    // low run, whose rank 12 closes ranks 0 to 3, is compared by
                                    // position 3 instead, so it ranks below the other straights.
                                    playerMain = 4;
                                    cpuMain = 4;
                                    if (playerSort[4] == 12 && playerSort[3] == 3) {
                                        playerMain = 3;
                                    }
                                    if (cpuSort[4] == 12 && cpuSort[3] == 3) {
                                        cpuMain = 3;
                                    }
                                    result = playerSort[playerMain] > cpuSort[cpuMain] ? 1
                                            : playerSort[playerMain] < cpuSort[cpuMain] ? 2 : 3;
                                } else {
                                    if (cpuHand == 5) {
                                        // Flushes in different suits first compare their highest
                                        // rank; only an equal highest rank falls back to the suit
                                        // order.
                                        if ((playerCards[0] & 3) != (cpuCards[0] & 3)) {
                                            if (playerSort[4] > cpuSort[4]) {
                                                result = 1;
                                                break compare;
                                            }
                                            if (playerSort[4] < cpuSort[4]) {
                                                result = 2;
                                                break compare;
                                            }
                                            int playerSuit = playerCards[0] & 3;
                                            int cpuSuit = cpuCards[0] & 3;
                                            // The side holding the lower suit number wins,
                                            // checking suit 0 first, then 1, 2 and 3.
                                            result = playerSuit == 0 ? 1
                                                    : cpuSuit == 0 ? 2
                                                    : playerSuit == 1 ? 1
                                                    : cpuSuit == 1 ? 2
                                                    : playerSuit == 2 ? 1 : cpuSuit == 2 ? 2 : playerSuit == 3 ? 1 : cpuSuit == 3 ? 2 : 3;
                                            break compare;
                                        }
                                        // Flushes in the same suit compare only their highest
                                        // rank; an equal one ends as a tie further down.
                                        if (playerSort[4] > cpuSort[4]) {
                                            result = 1;
                                            break compare;
                                        }
                                        if (playerSort[4] < cpuSort[4]) {
                                            result = 2;
                                            break compare;
                                        }
                                    }
                                    if (cpuHand == 6) {
                                        // Full house: if slots 0 to 2 hold the triple, the pair is
                                        // at slot 4; otherwise the triple is at the top and the
                                        // pair at slot 0. The triples are compared first, then the
                                        // pairs.
                                        if (playerSort[0] == playerSort[1] && playerSort[1] == playerSort[2]) {
                                            playerKicker = 4;
                                        } else {
                                            playerMain = 4;
                                        }
                                        if (cpuSort[0] == cpuSort[1] && cpuSort[1] == cpuSort[2]) {
                                            cpuKicker = 4;
                                        } else {
                                            cpuMain = 4;
                                        }
                                        result = playerSort[playerMain] > cpuSort[cpuMain] ? 1
                                                : playerSort[playerMain] < cpuSort[cpuMain] ? 2
                                                : playerSort[playerKicker] > cpuSort[cpuKicker] ? 1
                                                : playerSort[playerKicker] < cpuSort[cpuKicker] ? 2 : 3;
                                    } else if (cpuHand == 7) {
                                        // Four of a kind: equal slots 0 and 1 mean the four are at
                                        // the bottom and the odd card at slot 4; otherwise the
                                        // reverse. The fours are compared first, then the odd
                                        // cards.
                                        if (playerSort[0] == playerSort[1]) {
                                            playerKicker = 4;
                                        } else {
                                            playerMain = 4;
                                        }
                                        if (cpuSort[0] == cpuSort[1]) {
                                            cpuKicker = 4;
                                        } else {
                                            cpuMain = 4;
                                        }
                                        result = playerSort[playerMain] > cpuSort[cpuMain] ? 1
                                                : playerSort[playerMain] < cpuSort[cpuMain] ? 2
                                                : playerSort[playerKicker] > cpuSort[cpuKicker] ? 1
                                                : playerSort[playerKicker] < cpuSort[cpuKicker] ? 2 : 3;
                                    } else if (cpuHand == 9) {
                                        result = 3;
                                    } else {
                                        result = outcome;
                                    }
                                }
                            }
                        } else {
                            // Different hand classes: the higher classifyHand value wins outright.
                            if (playerHand > cpuHand) {
                                outcome = 1;
                            } else {
                                outcome = 2;
                            }
                            result = outcome;
                        }
                    }
                    // The loser pays what it has bet to the winner; a tie leaves both stacks
                    // unchanged. The bets are cleared afterwards in every case.
                    if (result == 2) {
                        playerChips -= playerBet;
                        cpuChips += playerBet;
                        setPrompt(54);
                    } else if (result == 1) {
                        playerChips += cpuBet;
                        cpuChips -= cpuBet;
                        setPrompt(55);
                    } else if (result == 3) {
                        setPrompt(56);
                    }
                    playerBet = 0;
                    cpuBet = 0;
                    pendingBet = 0;
                    roundWager = 0;
                    return;
                }
                // After the timeline ends, an empty stack ends the match, checking the player
                // first; otherwise the next hand is dealt.
                if (tick > 360) {
                    if (playerChips <= 0) {
                        endGame(false);
                        return;
                    }
                    if (cpuChips <= 0) {
                        endGame(true);
                        return;
                    }
                    startRound();
                    return;
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_SHOW_RESULT) {
            // After a fold, the result shows for 90 ticks (fire skips), then the match ends if
            // either stack is empty or a new hand is dealt.
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                if (firePressed || fireQueued) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 91;
                }
                if (tick > 90) {
                    if (playerChips <= 0) {
                        endGame(false);
                        return;
                    }
                    if (cpuChips <= 0) {
                        endGame(true);
                        return;
                    }
                    startRound();
                    return;
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_ROUND_START) {
            // Waits with `tick` held at 0 until back or fire, then deals over the following ticks
            // while render adds cards. Past tick 90 the hand moves to STATE_GAME, and when the
            // computer opens it acts at once through applyChoice(2).
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                // Holding `tick` at 0 keeps render showing an empty table until the player presses
                // a key.
                if (tick < 4) {
                    tick = 0;
                    if (hintTop == "") hintTop = getString(4);
                    if (backPressed || firePressed) {
                        clearKeys();
                        tick = 4;
                        if (playerOpens) setPrompt(49);
                        else setPrompt(-1);
                        setMessages(28, 6, -1);
                        hintTop = "";
                        return;
                    }
                } else {
                    hintTop = "";
                    if (firePressed || fireQueued) {
                        fireQueued = false;
                        firePressed = false;
                        tick = 91;
                    }
                    if (tick > 90) {
                        state = STATE_GAME;
                        tick = 0;
                        setMessages(28, 6, -1);
                        if (!playerOpens) {
                            applyChoice(2);
                            return;
                        }
                    }
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(4, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_PLAYER_RAISED) {
            // Shows the player's raise for 90 ticks (fire skips), then hands `pendingBet` to the
            // computer to answer.
            if (!paused) {
                if (menuPressed && !backPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                // While back is held nothing happens; render also skips the table in that case.
                if (backPressed && !paused) return;
                if (firePressed || fireQueued) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 91;
                }
                if (tick > 90) {
                    tick = 0;
                    setPrompt(-1);
                    state = STATE_GAME;
                    applyChoice(2);
                    return;
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_GAME) {
            if (!paused) {
                if (menuPressed && !backPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                if (backPressed && !paused) return;
                // The bet chooser clamps `betIndex` to the buttons drawTable shows, using the same
                // affordability rules.
                if (inBetting) {
                    int buttonCount = 3;
                    if (playerChips - playerBet < betLarge) buttonCount = 2;
                    if (playerChips - playerBet < betMedium) buttonCount = 1;
                    if (cpuChips - cpuBet < betLarge && buttonCount > 2) buttonCount = 2;
                    if (cpuChips - cpuBet < betMedium && buttonCount > 1) buttonCount = 1;
                    if (leftPressed) {
                        leftPressed = false;
                        betIndex--;
                    }
                    if (rightPressed) {
                        rightPressed = false;
                        betIndex++;
                    }
                    if (betIndex < 0) betIndex = 0;
                    if (betIndex >= buttonCount) betIndex = buttonCount - 1;
                    // Confirming adds the chosen size to `playerBet` as `pendingBet`, which the
                    // computer must answer. The prompt is 98 for the first bet of the round and 99
                    // afterwards, both showing the amount.
                    if (firePressed) {
                        firePressed = false;
                        tick = 0;
                        pendingBet = 0;
                        if (betIndex == 0) pendingBet = betSmall;
                        if (betIndex == 1) pendingBet = betMedium;
                        if (betIndex == 2) pendingBet = betLarge;
                        playerBet += pendingBet;
                        inBetting = false;
                        tick = 0;
                        if (noBetYet) {
                            noBetYet = false;
                            setPrompt(98);
                        } else {
                            if (!betPlaced) betPlaced = true;
                            setPrompt(99);
                        }
                        state = STATE_PLAYER_RAISED;
                        return;
                    }
                } else {
                    // During betting the columns clamp to 1 through 3. In the draw phase the
                    // cursor wraps through -5 to -1 (card slots) and 0 (confirm), and up or down
                    // switches between slot 0 and confirm.
                    if (leftPressed) {
                        leftPressed = false;
                        cursor--;
                        if (!inDrawPhase) {
                            if (cursor < 1) cursor = 1;
                        } else if (cursor < -5) cursor = 0;
                    }
                    if (rightPressed) {
                        rightPressed = false;
                        cursor++;
                        if (!inDrawPhase) {
                            if (cursor > 3) cursor = 3;
                        } else if (cursor > 0) cursor = -5;
                    }
                    if (inDrawPhase) {
                        if (upPressed || downPressed) {
                            upPressed = false;
                            downPressed = false;
                            if (cursor == 0) cursor = -5;
                            else cursor = 0;
                        }
                        if (cursor > 0 || cursor < -5) cursor = -5;
                    } else if ((playerChips - playerBet - roundWager <= 0 || cpuChips - cpuBet < betSmall) && cursor <= 1) {
                        cursor = 2;
                    }
                    // The prompt from the previous action is hidden 80 ticks into the player's
                    // turn.
                    if (tick == 80) setPrompt(-1);
                    // A player with nothing left to bet outside the draw phase acts automatically
                    // each tick, as though fire had been pressed.
                    if (firePressed || playerChips - playerBet <= 0 && !inDrawPhase) {
                        firePressed = false;
                        if (!inDrawPhase) {
                            // Column 1 first matches `roundWager`, capped at the player's stack,
                            // then opens the bet-size chooser. It only does this when
                            // `playerChips` exceeds `betSmall` and the computer's free chips cover
                            // `betSmall`.
                            if (cursor == 1) {
                                if (playerChips > betSmall && cpuChips - cpuBet >= betSmall) {
                                    playerBet += roundWager;
                                    if (playerChips - playerBet < 0) {
                                        playerBet += playerChips - playerBet;
                                        pendingBet = 0;
                                    }
                                    roundWager = 0;
                                    inBetting = true;
                                    betKind = 3;
                                }
                            } else if (cursor != 2 && playerChips - playerBet > 0) {
                                // Column 3 folds, and only while the player still has free chips.
                                if (cursor == 3) {
                                    applyChoice(1);
                                }
                            } else {
                                // Column 2, or any action with no chips left, matches the owed
                                // `roundWager` (capped at the stack) and then moves on according
                                // to who opened and whether the draw is done: the computer may get
                                // a turn, the draw phase may start with the computer's redraws
                                // chosen, or the hand goes to the showdown.
                                playerBet += roundWager;
                                if (playerChips - playerBet < 0) {
                                    playerBet += playerChips - playerBet;
                                    pendingBet = 0;
                                }
                                roundWager = 0;
                                if (playerOpens) {
                                    // Player opened, before the draw: on the first check with no
                                    // bet yet and chips to spare, `betKind` 2 records the check
                                    // and the computer acts. Otherwise the computer picks its
                                    // redraws and the draw phase starts with prompt 57.
                                    if (!drawDone) {
                                        if (betKind != 2 && playerChips - playerBet >= betSmall && noBetYet) {
                                            betKind = 2;
                                            applyChoice(2);
                                        } else {
                                            cpuRedrawCount = chooseCpuRedraws();
                                            setPrompt(57);
                                            inDrawPhase = true;
                                            drawDone = true;
                                            tick = 0;
                                        }
                                    } else if (lastMove != 2 && noBetYet && playerChips - playerBet > 0) {
                                        if (betKind != 2) {
                                            betKind = 2;
                                            applyChoice(2);
                                        } else {
                                            setPrompt(88);
                                            showResult();
                                        }
                                    } else {
                                        setPrompt(94);
                                        showResult();
                                    }
                                } else if (!drawDone) {
                                    if (lastMove == 2) {
                                        cpuRedrawCount = chooseCpuRedraws();
                                        setPrompt(57);
                                        inDrawPhase = true;
                                        drawDone = true;
                                        tick = 0;
                                    } else {
                                        cpuRedrawCount = chooseCpuRedraws();
                                        setPrompt(57);
                                        inDrawPhase = true;
                                        drawDone = true;
                                        tick = 0;
                                    }
                                } else if (noBetYet && playerChips - playerBet > 0) {
                                    if (lastMove == 2) {
                                        setPrompt(94);
                                        showResult();
                                    } else if (betKind != 2) {
                                        betKind = 2;
                                        applyChoice(2);
                                    } else {
                                        setPrompt(95);
                                        showResult();
                                    }
                                } else {
                                    setPrompt(95);
                                    showResult();
                                }
                            }
                            // The cursor returns to column 1 after each betting action.
                            cursor = 1;
                            return;
                        }
                        // Confirming the draw replaces both sides' marked cards from the same
                        // deck, so no card dealt earlier this hand can come up again, then resets
                        // the round flags for the second betting round. The player acts first with
                        // prompt 101 when the player opened; otherwise the computer acts at once.
                        if (cursor == 0) {
                            inDrawPhase = false;
                            betCount = 0;
                            noBetYet = true;
                            betPlaced = false;
                            for (int k = 0; k < 5; k++) {
                                if (playerRedrawFlags[k]) {
                                    playerCards[k] = dealCard();
                                    playerRedrawFlags[k] = false;
                                }
                            }
                            for (int k = 0; k < 5; k++) {
                                if (cpuRedrawFlags[k]) {
                                    cpuCards[k] = dealCard();
                                    cpuRedrawFlags[k] = false;
                                }
                            }
                            betKind = 3;
                            lastMove = 3;
                            cursor = 1;
                            tick = 0;
                            if (playerOpens) {
                                setPrompt(101);
                                return;
                            }
                            setPrompt(-1);
                            applyChoice(2);
                            return;
                        }
                        // Cursor -5 to -1 toggles the redraw mark of slots 0 to 4.
                        int slot = cursor + 5;
                        if (!playerRedrawFlags[slot]) {
                            playerRedrawFlags[slot] = true;
                            return;
                        }
                        playerRedrawFlags[slot] = false;
                        return;
                    }
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_VICTORY) {
            // The win screen stays for 180 ticks (fire skips), then goes through the transition to
            // STATE_NEXT_LEVEL.
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                if (firePressed || fireQueued) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 181;
                }
                if (tick > 180) {
                    loadPending = true;
                    changeState(STATE_NEXT_LEVEL);
                    return;
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_GAME_OVER) {
            // The loss screen stays for 180 ticks (fire skips), then stops the music and returns
            // to the main menu through the transition.
            if (!paused) {
                if (menuPressed) {
                    paused = true;
                    menuPressed = false;
                    setMessages(1, 2, -1);
                    return;
                }
                if (firePressed || fireQueued) {
                    fireQueued = false;
                    firePressed = false;
                    tick = 181;
                }
                if (tick > 180) {
                    loadPending = true;
                    stopCurrentSound();
                    changeState(STATE_MAIN_MENU);
                    return;
                }
            } else {
                tick--;
                if (backPressed) {
                    changeState(STATE_MAIN_MENU);
                    return;
                }
                if (menuPressed) {
                    paused = false;
                    menuPressed = false;
                    setMessages(28, 6, -1);
                    return;
                }
            }
        } else if (state == STATE_LOADING) {
            // Runs one loading step each time its wait is over: 2 ticks per step, 60 before step
            // 12 with a still logo. With the animated logo, steps wait until frame 18 and the
            // animation moves two frames per step. Steps 6, 8, 9 and 11 load nothing. Step 12
            // leaves for the language screen on a first run and for the disclaimer otherwise.
            int delay = 2;
            if (loadStep == 11) delay = 60;
            int progress;
            int threshold;
            if (logoIsAnim) {
                progress = logoAnim.frame;
                threshold = 18;
            } else {
                progress = tick;
                threshold = delay;
            }
            if (progress >= threshold) {
                if (tick > 2) {
                    if (logoIsAnim) {
                        logoAnim.advance();
                        logoAnim.advance();
                    }
                    tick = 0;
                    // On a first run (`gameData[0]` 0), both score tables get default entries, a
                    // default name of A plus four spaces is stored, progress is cleared and
                    // everything is saved. Otherwise the progress, the stake tier and the stored
                    // name are restored.
                    if (loadStep == 0) {
                        language = 0;
                        nameBuffer = new StringBuffer("A");
                        nameBuffer.setLength(5);
                        if (gameData[0] == 0) {
                            gameData[0] = 1;
                            for (int table = 0; table < 2; table++) {
                                setScore(10000, "MIKE ", table);
                                setScore(9000, "ANNE ", table);
                                setScore(8000, "TIM  ", table);
                                setScore(7000, "TERRY", table);
                                setScore(6000, "KATE ", table);
                                setScore(5000, "PAUL ", table);
                                setScore(4000, "PETER", table);
                                setScore(3000, "LUCY ", table);
                            }
                            // setLength(5) padded the name with null characters; on a first run
                            // they become spaces.
                            for (int i = 1; i < 5; i++) {
                                nameBuffer.setCharAt(i, ' ');
                            }
                            for (int i = 0; i < 5; i++) {
                                gameData[i + 14] = nameBuffer.charAt(i);
                            }
                            levelCount = 0;
                            gameData[4] = levelCount;
                            startChipsA = 0;
                            startChipsB = 0;
                            gameData[8] = 0;
                            saveData();
                        } else {
                            levelCount = gameData[4];
                            if (levelCount < 2) {
                                startChipsA = 200;
                                startChipsB = 200;
                                scaleFactor = 200;
                            } else if (levelCount < 5) {
                                startChipsA = 400;
                                startChipsB = 400;
                                scaleFactor = 400;
                            } else {
                                startChipsA = 600;
                                startChipsB = 600;
                                scaleFactor = 600;
                            }
                            for (int i = 0; i < 5; i++) {
                                nameBuffer.setCharAt(i, (char) gameData[i + 14]);
                            }
                        }
                    }
                    if (loadStep == 1) {
                        loadFonts();
                    }
                    if (loadStep == 2) {
                        loadStrings(true);
                    }
                    if (loadStep == 3) {
                        // The colour resource holds nine bytes; the third and the sixth to eighth
                        // are read only to skip them.
                        ResourceReader reader = loadResource("C");
                        bgColor = reader.readUnsignedByte();
                        panelColor = reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        lineColor = reader.readUnsignedByte();
                        textColor = reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        outlineColor = reader.readUnsignedByte();
                        setMessages(-1, -1, -1);
                        footerHeight = 16;
                    }
                    // The card cell's half width and height come from the cell image and set the
                    // card layout in drawTable and drawCard.
                    if (loadStep == 4) {
                        cellBackground = loadImage("CA");
                        cellHalfWidth = cellBackground.getWidth() >> 1;
                        cellHeight = cellBackground.getHeight();
                        tokenImage = loadImage("CC");
                        pipImage = loadImage("CF");
                        pageImage = loadImage("PB");
                        panelImage = loadImage("PP");
                    }
                    if (loadStep == 5) {
                        // Slots 0, 1, 2 and 5 are filled; these are the ids passed to playSound in
                        // this class.
                        sounds = new SoundClip[6];
                        sounds[0] = loadSound("MMENU");
                        sounds[1] = loadSound("MLOSE");
                        sounds[2] = loadSound("MWIN");
                        sounds[5] = loadSound("MING");
                    }
                    if (loadStep == 7) {
                        buttonLeft = loadImage("BSL");
                        buttonCenter = loadImage("BSC");
                        buttonRight = loadImage("BSR");
                    }
                    if (loadStep == 10) {
                        tabLeft = loadImage("BNL");
                        tabCenter = loadImage("BNC");
                        tabRight = loadImage("BNR");
                        if (tabCenter != null) {
                            tabHeight = tabCenter.getHeight();
                        }
                    }
                    // `gameData[1]` 0 means no language has been chosen yet; `pendingLanguage` -1
                    // tells the language screen that it is the first run.
                    if (loadStep == 12) {
                        if (gameData[1] == 0) {
                            pendingLanguage = -1;
                            changeState(STATE_LANGUAGE_SELECT);
                            return;
                        }
                        language = gameData[2];
                        loadStrings(false);
                        changeState(STATE_DISCLAIMER);
                    }
                    loadStep++;
                    return;
                }
            } else if (logoIsAnim) {
                logoAnim.advance();
                return;
            }
        } else if (state == STATE_LANGUAGE_SELECT) {
            // The language index cycles through 0 to 5 but stops only at 0 and 2, the two with
            // text files in loadStrings.
            if (rightPressed || downPressed) {
                rightPressed = false;
                downPressed = false;
                boolean found = false;
                do {
                    language++;
                    if (language >= 6) {
                        language = 0;
                    }
                    if (language == 0) found = true;
                    if (language == 2) found = true;
                } while (!found);
                int labelBase = language << 2;
                hintTop = labels[labelBase + 2];
                if (pendingLanguage != -1) {
                    hintBottom = labels[labelBase + 3];
                } else hintBottom = "";
            }
            if (leftPressed || upPressed) {
                leftPressed = false;
                upPressed = false;
                boolean found = false;
                do {
                    language--;
                    if (language < 0) {
                        language = 5;
                    }
                    if (language == 0) found = true;
                    if (language == 2) found = true;
                } while (!found);
                int labelBase = language << 2;
                hintTop = labels[labelBase + 2];
                if (pendingLanguage != -1) {
                    hintBottom = labels[labelBase + 3];
                } else hintBottom = "";
            }
            // Fire or back saves the choice and reloads the texts. On a first run the disclaimer
            // follows through the transition; from options it returns to options.
            if (firePressed || backPressed) {
                gameData[1] = 1;
                gameData[2] = language;
                saveData();
                loadStrings(false);
                if (pendingLanguage == -1) {
                    loadPending = true;
                    changeState(STATE_DISCLAIMER);
                } else changeState(STATE_OPTIONS_MENU);
            }
            // Menu cancels only when opened from options, restoring the previous language without
            // reloading, since the texts were only reloaded on confirm.
            if (menuPressed && pendingLanguage != -1) {
                language = pendingLanguage;
                changeState(STATE_OPTIONS_MENU);
                return;
            }
        } else if (state == STATE_DISCLAIMER) {
            // The disclaimer advances after 50 ticks or on fire.
            if (tick > 50 || firePressed) {
                changeState(STATE_MUSIC_TOGGLE);
                return;
            }
        } else if (state == STATE_MUSIC_TOGGLE) {
            // Fire or back turns sound on, menu turns it off; the title screen follows through the
            // transition.
            if (backPressed || firePressed || menuPressed) {
                if (menuPressed) soundEnabled = false;
                else soundEnabled = true;
                loadPending = true;
                changeState(STATE_TITLE);
                return;
            }
        } else if (state == STATE_TITLE) {
            if (backPressed || fireQueued || firePressed) {
                changeState(STATE_MAIN_MENU);
                return;
            }
        } else if (state == STATE_TRANSITION) {
            // Waits until `tick` passes 4, then calls changeState again with the stored target;
            // since `loadPending` is now false, the target's load runs.
            if (tick > 4) {
                changeState(pendingState);
                return;
            }
        } else if (state == STATE_GALLERY) {
            // With two or more levels unlocked, left and right cycle `levelIndex` around the
            // unlocked range and reload the gallery through the transition.
            if (levelCount > 1) {
                if (rightPressed) {
                    levelIndex++;
                    if (levelIndex >= levelCount) levelIndex = 0;
                    loadPending = true;
                    changeState(STATE_GALLERY);
                    return;
                }
                if (leftPressed) {
                    levelIndex--;
                    if (levelIndex < 0) levelIndex = levelCount - 1;
                    loadPending = true;
                    changeState(STATE_GALLERY);
                    return;
                }
            }
            // Leaving the gallery resets the stake tier, then returns to the main menu.
            if (menuPressed) {
                loadPending = true;
                if (levelCount < 2) {
                    startChipsA = 200;
                    startChipsB = 200;
                    scaleFactor = 200;
                } else if (levelCount < 5) {
                    startChipsA = 400;
                    startChipsB = 400;
                    scaleFactor = 400;
                } else {
                    startChipsA = 600;
                    startChipsB = 600;
                    scaleFactor = 600;
                }
                changeState(STATE_MAIN_MENU);
                return;
            }
        } else if (state == STATE_CUTSCENE) {
            // Fire starts the match for the current level through the transition.
            if (!firePressed && !fireQueued) return;
            loadPending = true;
            changeState(STATE_GAME);
        } else if (state == STATE_CREDITS_SCROLL) {
            // Every 21 ticks the overlay, if loaded, moves to a random on-screen position.
            if (tick > 20) {
                tick = 0;
                if (overlay != null) {
                    overlayX = randomInt(width - overlay.getWidth());
                    overlayY = randomInt(height - overlay.getHeight());
                }
            }
            if (!firePressed && !fireQueued) return;
            loadPending = true;
            if (levelCount < 2) {
                startChipsA = 200;
                startChipsB = 200;
                scaleFactor = 200;
            } else if (levelCount < 5) {
                startChipsA = 400;
                startChipsB = 400;
                scaleFactor = 400;
            } else {
                startChipsA = 600;
                startChipsB = 600;
                scaleFactor = 600;
            }
            changeState(STATE_MAIN_MENU);
            return;
        } else if (state == STATE_NAME_ENTRY) {
            // Left and right wrap around the five letter slots.
            if (leftPressed) {
                leftPressed = false;
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
            }
            if (rightPressed) {
                rightPressed = false;
                cursor++;
                if (cursor >= 5) {
                    cursor = 0;
                }
            }
            // Up or fire steps the letter forward and down steps it back, through A to Z with a
            // space between Z and A. The first slot skips the space, so it always holds a letter.
            char ch = nameBuffer.charAt(cursor);
            if (upPressed || firePressed) {
                upPressed = false;
                firePressed = false;
                if (ch == ' ') {
                    ch = 'A';
                } else if (++ch > 'Z') {
                    if (cursor == 0) {
                        ch = 'A';
                    } else {
                        ch = ' ';
                    }
                }
            }
            if (downPressed) {
                downPressed = false;
                if (ch == ' ') {
                    ch = 'Z';
                } else if (--ch < 'A') {
                    if (cursor == 0) {
                        ch = 'Z';
                    } else {
                        ch = ' ';
                    }
                }
            }
            nameBuffer.setCharAt(cursor, ch);
            // Back stores the name in `gameData[9]` to `gameData[13]`, saves and starts the match;
            // menu returns without storing.
            if (backPressed) {
                for (int i = 0; i < 5; i++) {
                    gameData[i + 9] = nameBuffer.charAt(i);
                }
                saveData();
                loadPending = true;
                changeState(STATE_GAME);
                return;
            }
            if (menuPressed) {
                loadPending = true;
                changeState(STATE_MAIN_MENU);
                return;
            }
            return;
        } else if (state == STATE_MAIN_MENU) {
            if (upPressed) {
                upPressed = false;
                cursor--;
                // Main menu entry 3 is never shown. Entry 1 (continue) is skipped when there is no
                // progress or `canContinue` is false.
                if (cursor == 3) {
                    cursor = 2;
                }
                if (levelCount == 0 && cursor == 1 || !canContinue && cursor == 1) {
                    cursor = 0;
                }
                if (cursor < 0) {
                    cursor = 0;
                }
            }
            if (downPressed) {
                downPressed = false;
                cursor++;
                if (levelCount == 0 && cursor == 1 || !canContinue && cursor == 1) {
                    cursor = 2;
                }
                if (cursor == 3) {
                    cursor = 4;
                }
                if (cursor >= 8) {
                    cursor = 7;
                }
            }
            if (cursor == 1 && levelCount == 0 || !canContinue && cursor == 1) {
                hintTop = "";
            } else {
                hintTop = getString(4);
            }
            if (menuPressed) {
                clearKeys();
            }
            // Only fire, back or a queued fire act on the selected row; other keys only move the
            // cursor.
            if (!firePressed && !backPressed && !fireQueued) {
                return;
            }
            clearKeys();
            // Row 0 with no progress starts at the story; with progress it asks for confirmation
            // first. That confirmation keeps the menu's images and sets `state` directly instead
            // of calling changeState.
            if (cursor == 0) {
                if (levelCount == 0) {
                    startChipsA = 200;
                    startChipsB = 200;
                    scaleFactor = 200;
                    loadPending = true;
                    changeState(STATE_STORY);
                    return;
                }
                setMessages(1, 2, -1);
                menuLines = wrapLabel(140, width - 10, 16);
                state = STATE_CONFIRM_RESET;
                return;
            }
            if (cursor == 1 && levelCount != 0) {
                loadPending = true;
                changeState(STATE_GAME);
                return;
            }
            if (cursor == 2) {
                loadPending = true;
                levelIndex = 0;
                changeState(STATE_GALLERY);
                return;
            }
            if (cursor == 4) {
                loadPending = true;
                changeState(STATE_OPTIONS_MENU);
                return;
            }
            if (cursor == 5) {
                loadPending = true;
                changeState(STATE_HELP);
                return;
            }
            if (cursor == 6) {
                loadPending = true;
                changeState(STATE_ABOUT);
                return;
            }
            // The last row saves data and ends the application.
            if (cursor == 7) {
                stopCurrentSound();
                saveData();
                ((MIDlet) midlet).notifyDestroyed();
            }
            return;
        } else if (state == STATE_CONFIRM_RESET) {
            // Back confirms the reset: progress and the finished flag are cleared and saved, and
            // the story starts. Menu cancels back to the main menu, which is still loaded.
            if (backPressed) {
                clearKeys();
                levelCount = 0;
                gameData[4] = levelCount;
                gameData[8] = 0;
                startChipsA = 200;
                startChipsB = 200;
                scaleFactor = 200;
                saveData();
                setMessages(4, 6, -1);
                changeState(STATE_STORY);
                return;
            }
            if (menuPressed) {
                clearKeys();
                setMessages(4, -1, -1);
                state = STATE_MAIN_MENU;
                return;
            }
            return;
        } else if (state == STATE_OPTIONS_MENU) {
            // Two rows: 0 sound, 1 language.
            if (upPressed) {
                upPressed = false;
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }
            }
            if (downPressed) {
                downPressed = false;
                cursor++;
                if (cursor >= 2) {
                    cursor = 1;
                }
            }
            if (firePressed || backPressed || fireQueued) {
                clearKeys();
                // Row 0 toggles sound. When it is off, it turns on and the menu music starts; when
                // it is on with mode 1, the music stops and sound turns off.
                if (cursor == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        musicMode = 1;
                        playSound(0);
                    } else if (musicMode == 1) {
                        stopCurrentSound();
                        musicMode = 1;
                        soundEnabled = false;
                    } else {
                        soundEnabled = false;
                        musicMode = 1;
                        playSound(0);
                    }
                }
                // Row 1 opens the language screen with the current language kept in
                // `pendingLanguage` so that screen can cancel.
                if (cursor == 1) {
                    pendingLanguage = language;
                    changeState(STATE_LANGUAGE_SELECT);
                }
            }
            if (menuPressed) {
                saveData();
                loadPending = true;
                changeState(STATE_MAIN_MENU);
                return;
            }
            return;
        } else if (state == STATE_ABOUT || state == STATE_HELP) {
            // Help and about screens only respond to menu; scrolling is done in render.
            if (menuPressed) {
                loadPending = true;
                changeState(STATE_MAIN_MENU);
                return;
            }
            return;
        } else if (state == STATE_STORY) {
            // Fire, back or a queued fire leaves the story for the match, without the transition
            // screen.
            if (firePressed || fireQueued || backPressed) {
                changeState(STATE_GAME);
            }
        }
    }

    /**
     * Draws the current state. Hand states draw the centred background (or a fill), then the table
     * with counts that animate the deal and the reveal, plus a pause bar with string 27 while
     * paused. Menus and text screens draw their own layouts, and the footer hints or message come
     * last while `showMessage` is set. Some branches also act on keys: the deal skip and the
     * scrolling of text screens happen here.
     */
    public final void render(Graphics gfx) {
        gfx.setClip(0, 0, width, height);
        if (state == STATE_ROUND_START) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            } else {
                gfx.setColor(bgColor);
                gfx.fillRect(0, 0, width, height);
            }
            if (tick < 4) {
                drawTable(gfx, false, false, 0, 0);
            } else {
                // From tick 4, one more card per side appears every 10 ticks. Example: tick 24
                // gives (20 * 5) / 50 = 2 cards; drawTable caps the count at 5.
                int dealt = (tick - 4) * 5 / 50;
                drawTable(gfx, false, false, dealt, dealt);
            }
            // A fire press during the deal is consumed here and sets `tick` to 250, which update
            // then treats as past the 90-tick deal.
            if (firePressed || fireQueued) {
                clearKeys();
                tick = 250;
            }
            if (paused) {
                gfx.setClip(0, 0, width, height);
                gfx.setColor(lineColor);
                // The pause bar is a strip of `lineColor` centred between the top and the footer,
                // six pixels taller than a small line on each side.
                int dialogY = height - smallLineHeight - footerHeight >> 1;
                gfx.fillRect(0, dialogY - 6, width, smallLineHeight + 12);
                drawInfoText(gfx, 27, 0, dialogY, -1);
            }
        } else if (state == STATE_GAME) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            } else {
                gfx.setColor(bgColor);
                gfx.fillRect(0, 0, width, height);
            }
            if (backPressed && !paused) {
                return;
            }
            drawTable(gfx, true, false, 5, 5);
            if (paused) {
                gfx.setClip(0, 0, width, height);
                gfx.setColor(lineColor);
                int dialogY = height - smallLineHeight - footerHeight >> 1;
                gfx.fillRect(0, dialogY - 6, width, smallLineHeight + 12);
                drawInfoText(gfx, 27, 0, dialogY, -1);
            }
        } else if (state == STATE_SHOWDOWN) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            } else {
                gfx.setColor(bgColor);
                gfx.fillRect(0, 0, width, height);
            }
            if (backPressed && !paused) {
                return;
            }
            if (tick < 180) {
                drawTable(gfx, false, false, 5, 5);
            } else {
                // From tick 180, one more computer card turns over every 4 ticks: tick 180 shows
                // 1, 188 shows 3, and 196 or later shows all 5.
                int revealed = tick - 180 >> 2;
                if (++revealed > 5) {
                    revealed = 5;
                }
                drawTable(gfx, false, true, 5, revealed);
            }
            if (paused) {
                gfx.setClip(0, 0, width, height);
                gfx.setColor(lineColor);
                int dialogY = height - smallLineHeight - footerHeight >> 1;
                gfx.fillRect(0, dialogY - 6, width, smallLineHeight + 12);
                drawInfoText(gfx, 27, 0, dialogY, -1);
            }
        } else if (state == STATE_CPU_RAISED || state == STATE_PLAYER_RAISED || state == STATE_GAME_OVER
                || state == STATE_VICTORY || state == STATE_SHOW_RESULT) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            } else {
                gfx.setColor(bgColor);
                gfx.fillRect(0, 0, width, height);
            }
            if (backPressed && !paused) {
                return;
            }
            drawTable(gfx, false, false, 5, 5);
            if (paused) {
                gfx.setClip(0, 0, width, height);
                gfx.setColor(lineColor);
                int dialogY = height - smallLineHeight - footerHeight >> 1;
                gfx.fillRect(0, dialogY - 6, width, smallLineHeight + 12);
                drawInfoText(gfx, 27, 0, dialogY, -1);
            }
        } else if (state == STATE_LOADING) {
            gfx.setColor(WHITE_COLOR);
            gfx.fillRect(0, 0, width, height);
            if (logoIsAnim) {
                Animation anim = logoAnim;
                // The animation is centred on the screen; each piece adds the frame's own offset.
                int originX = width - logoAnim.width >> 1;
                int originY = height - logoAnim.height >> 1;
                int drawX = originX + anim.offsetX;
                int drawY = originY + anim.offsetY;
                anim.data.position = anim.frameOffsets[anim.frame];
                int header = anim.frameHeaders[anim.frame];
                gfx.setClip(0, 0, anim.screen.width, anim.screen.height);
                // frames flagged with 0x80 store piece coordinates as bytes, others as shorts
                if ((header & 0x80) != 0) {
                    int count = header & 0x7f;
                    while (count-- > 0) {
                        // Each entry's top 6 bits select a layer and its low 10 bits count the
                        // pieces. Pieces of hidden layers are skipped by their size: 6 bytes each
                        // in byte form, 12 in short form.
                        short entry = anim.data.readShort();
                        int layer = entry >> 10 & 0x3f;
                        int pieces = entry & 0x3ff;
                        if (anim.layerVisible[layer]) {
                            while (pieces-- > 0) {
                                // The arguments are evaluated left to right, so the six bytes are
                                // read as source x, source y, width, height, then destination x
                                // and destination y.
                                gfx.drawRegion(anim.image, anim.data.nextByte(), anim.data.nextByte(), anim.data.nextByte(),
                                        anim.data.nextByte(), 0, anim.data.nextByte() + drawX, anim.data.nextByte() + drawY, 20);
                            }
                        } else {
                            anim.data.skip(pieces * 6);
                        }
                    }
                } else {
                    while (header-- > 0) {
                        short entry = anim.data.readShort();
                        int layer = entry >> 10 & 0x3f;
                        int pieces = entry & 0x3ff;
                        if (anim.layerVisible[layer]) {
                            while (pieces-- > 0) {
                                short srcX = anim.data.readShort();
                                short srcY = anim.data.readShort();
                                short regionWidth = anim.data.readShort();
                                short regionHeight = anim.data.readShort();
                                int destX = anim.data.readShort() + drawX;
                                int destY = anim.data.readShort() + drawY;
                                gfx.drawRegion(anim.image, srcX, srcY, regionWidth, regionHeight, 0, destX, destY, 20);
                            }
                        } else {
                            anim.data.skip(pieces * 12);
                        }
                    }
                }
            } else {
                gfx.drawImage(background, width / 2 - background.getWidth() / 2, height / 2 - background.getHeight() / 2, 20);
            }
        } else if (state == STATE_LANGUAGE_SELECT) {
            // The title (label + 1) is fitted by trying the large font with spacing 1, the large
            // font with 0, the small font with 2, then the small font with 1. The language name
            // (label + 0) is centred at 100/208 of the height, which is y 100 on a 208-pixel
            // screen.
            int labelBase = language << 2;
            gfx.setColor(textColor);
            gfx.fillRect(0, 0, width, height);
            drawBackground(gfx);
            String text = labels[labelBase + 1];
            int spacing = 1;
            boolean large = true;
            if (measureText(text, 1, true) > width - 4) {
                spacing = 0;
                if (measureText(text, 0, true) > width - 4) {
                    spacing = 2;
                    large = false;
                    if (measureText(text, 2, false) > width - 4) {
                        spacing = 1;
                    }
                }
            }
            if (large) {
                drawText(gfx, text, 0, 2, spacing, 0, 1, width - measureText(text, spacing, true));
            } else {
                drawText(gfx, text, 0, 2, spacing, 20, 1, width - measureText(text, spacing, false));
            }
            int nameY = height * 100 / 208;
            text = labels[labelBase];
            drawText(gfx, text, width - measureText(text, 1, true) >> 1, nameY - 1, 1, 0, 0, 0);
            // The overlay holds two arrows side by side. Its left half is clipped at the left edge
            // and its right half at the right edge, blinking 4 ticks on and 4 off.
            if (overlay != null && tick % 8 < 4) {
                int arrowY = height - overlay.getHeight() >> 1;
                gfx.setClip(2, arrowY, overlay.getWidth() >> 1, overlay.getHeight());
                gfx.drawImage(overlay, 2, arrowY, 20);
                gfx.setClip(width - 2 - (overlay.getWidth() >> 1), arrowY, overlay.getWidth() >> 1, overlay.getHeight());
                gfx.drawImage(overlay, width - 2 - overlay.getWidth(), arrowY, 20);
            }
        } else if (state == STATE_DISCLAIMER) {
            gfx.setColor(BLACK_COLOR);
            gfx.fillRect(0, 0, width, height);
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            }
        } else if (state == STATE_MUSIC_TOGGLE) {
            drawBackground(gfx);
            // Lines are spaced one small line plus 4. The block starts a line above the middle (at
            // least y 5) and moves up if it would reach the footer. Example: height 208, line
            // height 8, 10 lines: the start is 98 - 8 = 90, overflow 90 + 120 + 5 - 194 = 21, so
            // it starts at 69.
            int lineStep = smallLineHeight;
            lineStep += 4;
            int totalHeight = menuLines.length * lineStep;
            int textY;
            if ((textY = (height - lineStep >> 1) - smallLineHeight) < 5) {
                textY = 5;
            }
            int overflow;
            if ((overflow = textY + totalHeight + 5 - (height - smallLineHeight - 6)) > 0) {
                textY -= overflow;
            }
            gfx.setClip(0, 0, width, height);
            for (int i = 0; i < menuLines.length; i++) {
                String text = menuLines[i];
                drawText(gfx, text, 0, textY, 1, 16, 1, width - measureText(text, 1, false));
                textY += lineStep;
            }
            drawText(gfx, getString(1), 2, height - smallLineHeight - 2, 1, 16, 0, 0);
            String text = getString(2);
            drawText(gfx, text, width - 2 - measureText(text, 1, false), height - smallLineHeight - 2, 1, 16, 0, 0);
        } else if (state == STATE_TITLE) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            }
        } else if (state == STATE_MAIN_MENU) {
            drawBackground(gfx);
            if (overlay != null) {
                gfx.drawImage(overlay, width - overlay.getWidth() >> 1, 0, 20);
            }
            // Rows 3, and row 1 when continue is unavailable, are skipped here just as in update,
            // so the same rows are reachable.
            for (int i = 0; i < 8; i++) {
                if (i == 3) {
                    i = 4;
                }
                if (i == 1 && levelCount == 0 || !canContinue && i == 1) {
                    i = 2;
                }
                int id = 23;
                if (i == 1) id = 24;
                if (i == 2) id = 31;
                if (i == 4) id = 14;
                if (i == 5) id = 13;
                if (i == 6) id = 22;
                if (i == 7) id = 5;
                String text = getString(id);
                int spacing = 1;
                boolean large = true;
                if (measureText(text, 1, true) > width - 4) {
                    spacing = 0;
                    if (measureText(text, 0, true) > width - 4) {
                        spacing = 2;
                        large = false;
                        if (measureText(text, 2, false) > width - 4) {
                            spacing = 1;
                        }
                    }
                }
                measureText(text, spacing, large);
            }
            // The menu scrolls so the cursor row plus half a screen of rows below it stays above
            // `bottom`; `{` above and `}` below appear when rows are hidden. Example with a line
            // height of 12 on a 208-pixel screen: rows are 17 apart starting at y 78, 8 fit, and
            // cursor 5 looks ahead to row 7 at y 197, so one row scrolls off and the list starts
            // at row 1.
            int stringX = width;
            int bottom = height - 20;
            int rowStep;
            if ((rowStep = largeLineHeight + 5) < largeLineHeight + 2) {
                rowStep = largeLineHeight + 2;
            }
            int top = rowStep + 20;
            int first = 0;
            int visibleRows = (bottom - top) / rowStep;
            int startY = (height >> 2) + (height >> 3);
            int lastRow;
            if ((lastRow = cursor + (visibleRows >> 1)) >= 8) {
                lastRow = 7;
            }
            for (int rowY = startY + lastRow * rowStep; rowY >= bottom; rowY -= rowStep) {
                first++;
            }
            if (first > cursor) {
                first = cursor;
            }
            // On screens shorter than 128 pixels the list starts one small line higher.
            int itemY = height < 128 ? startY - smallLineHeight : startY;
            if (first != 0) {
                drawText(gfx, "{", 21, itemY - rowStep, 0, 4, 1, stringX - measureText("{", 0, true));
            }
            for (; first < 8; first++) {
                if (first == 3) {
                    first = 4;
                }
                if (first == 1 && levelCount == 0 || !canContinue && first == 1) {
                    first = 2;
                }
                int id = 23;
                if (first == 1) id = 24;
                if (first == 2) id = 31;
                if (first == 3) id = 12;
                if (first == 4) id = 14;
                if (first == 5) id = 13;
                if (first == 6) id = 22;
                if (first == 7) id = 5;
                String text = getString(id);
                int spacing = 1;
                boolean large = true;
                int shiftY = 0;
                if (measureText(text, 1, true) > width - 4) {
                    spacing = 0;
                    if (measureText(text, 0, true) > width - 4) {
                        spacing = 2;
                        large = false;
                        shiftY = 1;
                        if (measureText(text, 2, false) > width - 4) {
                            spacing = 1;
                        }
                    }
                }
                int style = 0;
                if (first == cursor) {
                    style = 4;
                }
                // Labels that needed the small font use style 16, or 20 when selected.
                if (large) {
                    drawText(gfx, text, stringX - measureText(text, spacing, large) >> 1, itemY + shiftY, spacing, style, 1, 0);
                } else {
                    style += 16;
                    drawText(gfx, text, stringX - measureText(text, spacing, large) >> 1, itemY + shiftY, spacing, style, 1, 0);
                }
                if ((itemY += rowStep) >= bottom) {
                    break;
                }
            }
            if (++first < 8) {
                drawText(gfx, "}", 21, itemY, 0, 4, 1, stringX - measureText("}", 0, true));
            }
        } else if (state == STATE_CONFIRM_RESET) {
            // Same centred layout as the music screen for the reset question.
            drawBackground(gfx);
            int lineStep = smallLineHeight;
            lineStep += 4;
            int totalHeight = menuLines.length * lineStep;
            int textY;
            if ((textY = (height - lineStep >> 1) - smallLineHeight) < 5) {
                textY = 5;
            }
            int overflow;
            if ((overflow = textY + totalHeight + 5 - (height - smallLineHeight - 6)) > 0) {
                textY -= overflow;
            }
            gfx.setClip(0, 0, width, height);
            for (int i = 0; i < menuLines.length; i++) {
                String text = menuLines[i];
                drawText(gfx, text, 0, textY, 1, 16, 1, width - measureText(text, 1, false));
                textY += lineStep;
            }
        } else if (state == STATE_NAME_ENTRY) {
            drawBackground(gfx);
            String text = getString(20);
            int spacing = 1;
            boolean large = true;
            if (measureText(text, 1, true) > width - 4) {
                spacing = 0;
                if (measureText(text, 0, true) > width - 4) {
                    spacing = 2;
                    large = false;
                    if (measureText(text, 2, false) > width - 4) {
                        spacing = 1;
                    }
                }
            }
            if (large) {
                drawText(gfx, text, 0, 16, spacing, 0, 1, width - measureText(text, spacing, true));
            } else {
                drawText(gfx, text, 0, 17, spacing, 16, 1, width - measureText(text, spacing, false));
            }
            // The name's five letters sit between x 60 and width minus 60 in four equal steps,
            // kept with 8 fractional bits. The row is at 120/320 of the height, at least 40.
            // Example: width 176 spaces the letters 14 pixels apart.
            int letterY;
            if ((letterY = 120 * height / 320) < 40) {
                letterY = 40;
            }
            int letterX = 60 << 8;
            int letterStep = ((width - 120) << 8) / 4;
            for (int i = 0; i < 5; i++) {
                char ch = nameBuffer.charAt(i);
                int centerX = letterX >> 8;
                // The selected slot gets `{` above and `}` below, and its letter blinks off for 3
                // of every 8 ticks.
                if (i == cursor) {
                    drawText(gfx, "{", centerX - (measureText("{", 0, false) >> 1) + 1, letterY - 7, 0, 20, 0, 0);
                    drawText(gfx, "}", centerX - (measureText("}", 0, false) >> 1) + 1, letterY + 12, 0, 20, 0, 0);
                    if ((tick & 7) < 3) {
                        centerX = -1;
                    }
                }
                if (centerX != -1) {
                    // A space is shown as a small yellow bar with a black edge, so an empty slot
                    // is still visible.
                    if (ch == ' ') {
                        gfx.setClip(0, 0, width, height);
                        gfx.setColor(BLACK_COLOR);
                        gfx.fillRect(centerX - 4, letterY + smallLineHeight - 2, 9, 3);
                        gfx.setColor(YELLOW_COLOR);
                        gfx.fillRect(centerX - 4 + 1, letterY + smallLineHeight - 2 + 1, 7, 1);
                    } else {
                        String letter = new StringBuffer().append("").append(ch).toString();
                        drawText(gfx, letter, centerX - (measureText(letter, 0, true) >> 1), letterY, 0, 0, 0, 0);
                    }
                }
                letterX += letterStep;
            }
        } else if (state == STATE_OPTIONS_MENU) {
            drawBackground(gfx);
            // The menu starts at 60/320 of the height (at least 20) with rows scaled by height /
            // 208. It scrolls like the main menu with arrows, but has only two rows.
            int menuTop;
            if ((menuTop = 60 * height / 320) < 20) {
                menuTop = 20;
            }
            int bottom = height - 40;
            int rowStep;
            if ((rowStep = (largeLineHeight + 4) * height / 208) < largeLineHeight + 2) {
                rowStep = largeLineHeight + 2;
            }
            gfx.setClip(0, 30, width, height);
            gfx.setColor(lineColor);
            int itemY = menuTop + rowStep;
            int first = 0;
            int visibleRows = (bottom - itemY) / rowStep;
            int lastRow;
            if ((lastRow = cursor + (visibleRows >> 1)) >= 2) {
                lastRow = 1;
            }
            for (int rowY = itemY + lastRow * rowStep; rowY >= bottom; rowY -= rowStep) {
                first++;
            }
            if (first > cursor) {
                first = cursor;
            }
            if (first != 0) {
                drawText(gfx, "{", 0, itemY - rowStep, 0, 4, 1, width - measureText("{", 0, true));
            }
            for (; first < 2; first++) {
                // Row 0 shows label 15 with 18 when sound is off, 16 with mode 1 and 17 otherwise.
                // Row 1 shows label 19 with 26.
                int labelId = 15;
                int valueId = -1;
                if (first == 0) {
                    if (!soundEnabled) {
                        valueId = 18;
                    } else if (musicMode == 1) {
                        valueId = 16;
                    } else {
                        valueId = 17;
                    }
                }
                if (first == 1) {
                    labelId = 19;
                    valueId = 26;
                }
                String text = getString(labelId);
                String value = "";
                if (valueId != -1) {
                    value = getString(valueId);
                }
                String line = text;
                if (value != "") {
                    line = new StringBuffer().append(line).append(" ").append(value).toString();
                }
                boolean splitLine = false;
                int spacing = 1;
                boolean large = true;
                if (measureText(line, 1, true) > width - 4) {
                    spacing = 0;
                    if (measureText(line, 0, true) > width - 4) {
                        spacing = 1;
                        large = false;
                        // When even the small font cannot fit label and value on one line, the
                        // value moves to a second line under the label.
                        if (measureText(line, 1, false) > width - 4 && value != "") {
                            splitLine = true;
                            line = text;
                        }
                    }
                }
                int style = 0;
                if (first == cursor) {
                    style = 4;
                }
                if (large) {
                    drawText(gfx, line, 0, itemY, spacing, style, 1, width - measureText(line, spacing, large));
                } else {
                    style += 16;
                    drawText(gfx, line, 0, itemY, spacing, style, 1, width - measureText(line, spacing, large));
                }
                if (splitLine) {
                    itemY += rowStep;
                    if (large) {
                        drawText(gfx, value, 0, itemY, spacing, style, 1, width - measureText(value, spacing, large));
                    } else {
                        style += 16;
                        drawText(gfx, value, 0, itemY, spacing, style, 1, width - measureText(value, spacing, large));
                    }
                }
                if ((itemY += rowStep) >= bottom) {
                    break;
                }
            }
            if (++first < 2) {
                drawText(gfx, "}", 0, itemY, 0, 4, 1, width - measureText("}", 0, true));
            }
        } else if (state == STATE_TRANSITION) {
            // The transition only draws the footer panel with its top line; message 11 comes from
            // the footer code below.
            gfx.setClip(0, 0, width, height);
            gfx.setColor(panelColor);
            gfx.fillRect(0, height - footerHeight, width, footerHeight);
            gfx.setColor(lineColor);
            gfx.fillRect(0, height - footerHeight - 1, width, 1);
        } else if (state == STATE_STORY) {
            if (background != null) {
                gfx.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 20);
            } else {
                gfx.setColor(BLACK_COLOR);
                gfx.fillRect(0, 0, width, height);
            }
            int textY;
            // The story text sits at the bottom with two spare lines under it, over a hatched
            // shade like the table's. Example: 4 lines, line height 8, height 208: the block
            // starts at 208 - 54 + 9 = 163 and ends at 198.
            if ((menuLines.length + 2) * (smallLineHeight + 1) < height) {
                textY = height - (smallLineHeight + 1) * (menuLines.length + 2) + 1 + smallLineHeight;
            } else {
                textY = smallLineHeight;
            }
            gfx.setClip(0, 0, width, height);
            gfx.setColor(BLACK_COLOR);
            int shadeHeight = height - textY + smallLineHeight + 2;
            int shadeLimit = height - shadeHeight;
            int lineEnd = 1;
            int lineY;
            for (lineY = height - 1; lineY > shadeLimit; lineY -= 2) {
                gfx.drawLine(0, lineY, lineEnd, height);
                lineEnd += 2;
            }
            int shadeTop = lineY;
            for (int lineX = 0; lineX < width; lineX += 2) {
                gfx.drawLine(lineX, shadeTop, lineEnd, height);
                lineEnd += 2;
            }
            for (int i = 0; i < menuLines.length; i++) {
                drawText(gfx, menuLines[i], width - measureText(menuLines[i], 0, false) >> 1, textY, 0, 16, 0, 0);
                textY += smallLineHeight + 1;
            }
        } else if (state == STATE_GALLERY) {
            // Without progress the gallery shows wrapped text 160 from the middle of the screen,
            // moved up if it would pass the bottom.
            if (levelCount == 0) {
                if (background != null) {
                    drawBackground(gfx);
                } else {
                    gfx.setColor(BLACK_COLOR);
                    gfx.fillRect(0, 0, width, height);
                }
                int textY = height >> 1;
                int textBottom = textY + menuLines.length * (smallLineHeight + 2);
                int overflow;
                if ((overflow = textBottom - height) > 0) {
                    textY -= overflow;
                }
                for (int i = 0; i < menuLines.length; i++) {
                    String text = menuLines[i];
                    drawText(gfx, text, 0, textY, 1, 16, 1, width - measureText(text, 1, false));
                    textY += smallLineHeight + 2;
                }
            } else {
                gfx.drawImage(background, 0, 0, 20);
                if (backPressed) {
                    return;
                }
                // With two or more levels, the two arrow halves of the overlay are drawn at the
                // left and right edges, and texts 28 and 6 are placed in the bottom corners.
                if (levelCount > 1) {
                    int arrowWidth = overlay.getWidth() >> 1;
                    int arrowHeight = overlay.getHeight();
                    int arrowY = height - arrowHeight >> 1;
                    gfx.setClip(2, arrowY, arrowWidth, arrowHeight);
                    gfx.drawImage(overlay, 2, arrowY, 20);
                    int rightX = width - 2 - arrowWidth;
                    gfx.setClip(rightX, arrowY, arrowWidth, arrowHeight);
                    gfx.drawImage(overlay, rightX - arrowWidth, arrowY, 20);
                }
                int textY = height - smallLineHeight - 1 - 6;
                drawText(gfx, getString(28), 6, textY, 2, 16, 0, 0);
                drawText(gfx, getString(6), -6, textY, 2, 16, 2, width - measureText(getString(6), 2, false));
            }
        } else if (state == STATE_CUTSCENE) {
            gfx.drawImage(background, 0, 0, 20);
        } else if (state == STATE_CREDITS_SCROLL) {
            gfx.drawImage(background, 0, 0, 20);
            gfx.setColor(textColor);
            if (overlay != null) {
                gfx.fillRect(overlayX, overlayY, overlay.getWidth(), overlay.getHeight());
                gfx.drawImage(overlay, overlayX, overlayY, 20);
                gfx.setColor(WHITE_COLOR);
                gfx.drawRect(overlayX, overlayY, overlay.getWidth(), overlay.getHeight());
            }
            // Credits lines are spaced one small line plus 3, inside a margin of one line plus 2
            // at the top and bottom.
            int lineY = smallLineHeight + 2;
            int lineSpacing = smallLineHeight + 3;
            int end = menuLines.length;
            int totalHeight = end * lineSpacing - 3;
            int available = height - (lineY << 1);
            int first;
            // When the lines do not fit, up and down move `cursor` by one line per rendered frame,
            // clamped from 0 to the line count minus the visible rows, and only that window is
            // drawn. Otherwise the block is centred vertically.
            if (totalHeight > available) {
                if (upPressed) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                }
                int visibleRows = available / lineSpacing;
                if (downPressed) {
                    cursor++;
                    if (cursor >= menuLines.length - visibleRows) {
                        cursor = menuLines.length - visibleRows;
                    }
                }
                end = visibleRows + cursor;
                first = cursor;
            } else {
                first = 0;
                lineY = height - totalHeight >> 1;
            }
            if (cursor > 0) {
                drawText(gfx, "{", 0, lineY - smallLineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            }
            for (; first < end; first++) {
                drawText(gfx, menuLines[first], 0, lineY, 1, 16, 1, width - measureText(menuLines[first], 1, false));
                lineY += lineSpacing;
            }
            if (first != menuLines.length) {
                drawText(gfx, "}", 0, lineY, 0, 16, 1, width - measureText("}", 0, false));
            }
        } else if (state == STATE_ABOUT || state == STATE_HELP) {
            drawBackground(gfx);
            // Help and about use the same scrolling layout as the credits, with a top margin of
            // two small lines plus 2.
            int lineY = (smallLineHeight << 1) + 2;
            int lineSpacing = smallLineHeight + 3;
            int end = menuLines.length;
            int totalHeight = end * lineSpacing - 3;
            int available = height - (lineY << 1);
            int first;
            if (totalHeight > available) {
                if (upPressed) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                }
                int visibleRows = available / lineSpacing;
                if (downPressed) {
                    cursor++;
                    if (cursor >= menuLines.length - visibleRows) {
                        cursor = menuLines.length - visibleRows;
                    }
                }
                end = visibleRows + cursor;
                first = cursor;
            } else {
                first = 0;
                lineY = height - totalHeight >> 1;
            }
            if (cursor > 0) {
                drawText(gfx, "{", 0, lineY - smallLineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            }
            for (; first < end; first++) {
                drawText(gfx, menuLines[first], 0, lineY, 1, 16, 1, width - measureText(menuLines[first], 1, false));
                lineY += lineSpacing;
            }
            if (first != menuLines.length) {
                drawText(gfx, "}", 0, lineY, 0, 16, 1, width - measureText("}", 0, false));
            }
        }
        // Footer: a non-empty message is centred, and on the title screen blinks 7 of every 16
        // ticks. Otherwise the hints go to the left and right corners.
        if (showMessage) {
            gfx.setClip(0, 0, width, height);
            if (message == "") {
                int textY = height - smallLineHeight - 5;
                // getString(28) returns the stored object itself, so this identity check
                // recognises the hint set from string 28 and lowers the hints by 3 pixels.
                if (hintTop == getString(28)) {
                    textY += 3;
                }
                if (hintTop != "") {
                    drawText(gfx, hintTop, 3, textY, 1, 16, 0, 0);
                }
                if (hintBottom != "") {
                    drawText(gfx, hintBottom, -3, textY, 1, 16, 2, width - measureText(hintBottom, 1, false));
                }
            } else {
                int textY = height - smallLineHeight - 2;
                int textWidth = measureText(message, 1, false);
                if (state != STATE_TITLE) {
                    drawText(gfx, message, width - textWidth >> 1, textY - 3, 1, 16, 0, 0);
                } else if (tick % 16 > 8) {
                    drawText(gfx, message, width - textWidth >> 1, textY - 3, 1, 16, 0, 0);
                }
            }
        }
    }

    /**
     * Stacks for the next match, set by progress tier (200, 400 or 600) and copied into the chip
     * totals when STATE_GAME loads.
     */
    private int startChipsA;
    private int startChipsB;
    /**
     * Each side's total chips, including what it has already bet this hand. The amount still free
     * to bet is the total minus the bet.
     */
    private int playerChips;
    private int cpuChips;
    /**
     * Chips each side has put into the current hand; their sum is the pot shown at the top of the
     * table. They are paid over at a fold or the showdown and then cleared.
     */
    private int playerBet;
    private int cpuBet;
    /**
     * The player's latest raise, which the computer still has to answer in applyChoice(2).
     */
    private int pendingBet;
    /**
     * The computer's latest raise, which the player still has to match with column 1 or 2.
     */
    private int roundWager;
    private boolean scoreShown;
    /**
     * Flipped by startRound each hand; it decides who acts first in each betting round and which
     * follow-up branch a call or check takes.
     */
    private boolean playerOpens;

    /**
     * True while the bet-size chooser replaces the table buttons; `betIndex` 0 to 2 selects small,
     * medium or large.
     */
    private boolean inBetting;
    private int betIndex;
    /**
     * True until someone raises in the current betting round, and set again after the draw. It
     * chooses prompt subjects and button labels and allows a side to check once.
     */
    private boolean noBetYet;
    /**
     * Set by the second and later raises of a betting round; switches column 1's label from 86 to
     * 44.
     */
    private boolean betPlaced;
    /**
     * True during the draw phase, while the player marks cards and the table shows only the
     * confirm button.
     */
    private boolean inDrawPhase;

    /**
     * One flag per card index 0 to 51, set by dealCard and cleared by startRound.
     */
    private boolean[] deckUsed;
    /**
     * Card indices 0 to 51: rank is index >> 2 (0 to 12) and suit is index & 3.
     */
    private int[] playerCards;
    private int[] cpuCards;
    /**
     * Cards marked for replacement in the draw phase: by the player's toggles and by
     * chooseCpuRedraws. Both are cleared as the cards are replaced.
     */
    private boolean[] playerRedrawFlags;
    private boolean[] cpuRedrawFlags;
    /**
     * How many cards the computer marked, shown in prompts 57, 83 and 101.
     */
    private int cpuRedrawCount;
    /**
     * Stake tier (200, 400 or 600); bet sizes are 10, 20 and 30 times `scaleFactor / 200`.
     */
    private int scaleFactor;
    /**
     * Records the latest kind of player action: 2 after a check that handed the turn to the
     * computer, 3 after opening the bet chooser or after the draw, 1 after the computer folds. The
     * follow-up branches use 2 to avoid offering a second check.
     */
    private int betKind;
    /**
     * Set once the computer has chosen its redraws in this hand; the branches after a call then
     * lead towards the showdown.
     */
    private boolean drawDone;

    private Animation logoAnim;
    /**
     * True when the animated logo loaded; the loading state then times its steps by animation
     * frames instead of ticks.
     */
    private boolean logoIsAnim;
    private int columnWidth;
    private int betSmall;
    private int betMedium;
    private int betLarge;
    /**
     * Latest computer action: 2 after it passed the turn with prompt 85, 3 after a raise or the
     * draw, 1 after the player folds, 0 at the start of a hand. The branches check 2 to stop the
     * computer from passing twice.
     */
    private int lastMove;
    /**
     * Number of levels reached, saved in `gameData[4]`. 0 means no progress, which hides continue
     * and sends a new game straight to the story; it also selects the stake tier.
     */
    private int levelCount;
    /**
     * Level whose background is shown in the match, gallery and cutscene, from 0 to `levelCount -
     * 1`.
     */
    private int levelIndex;
    /**
     * String id of the table prompt, or -1 for none; drawTable shows its wrapped lines from
     * `menuLines`.
     */
    private int promptKey;
    /**
     * Number of computer raises in the current betting round, cleared by startRound and after the
     * draw.
     */
    private int betCount;
    /**
     * False once every level has been finished (`gameData[8]` not 0); the main menu then hides
     * continue.
     */
    private boolean canContinue;
}
