/*
 * Reads a binary resource into bounds, a looping flag, a frame count and a list of sections. Each
 * section is a SpriteSheet with a length on a shared position axis. Sections lie end to end from
 * 0, so findSection maps a position to its section, and paintSection wraps the position by the
 * total length before rendering that section. A section can alias another by index and share its
 * loaded sheet. An id of -1 gives a single shared empty section that covers every position.
 */
import java.io.EOFException;

public class ResourceSet
{
    private int originX;
    private int originY;
    private int width;
    private int height;
    private SpriteSheet[] sections;
    private int[] sectionSizes;
    private int[] sectionStarts;
    private int[] sectionIndexMap;
    /**
     * Stays Integer.MAX_VALUE when any section length is open-ended, so positions then never wrap.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean looping;
    private Interpolator[] animations;
    private boolean valid = true;
    private int frameCount;
    private static final int[] EMPTY_OFFSETS = new int[1];
    private static final int[] MAX_ONLY =
    {
        Integer.MAX_VALUE
    };
    private static SpriteSheet[] sharedSection;

    /**
     * The static sheet is created once, owned by the first ResourceSet that needs it, and reused
     * by every later empty set. The MAX_ONLY sizes make findSection return 0 for any non-negative
     * position.
     */
    private void initEmpty()
    {
        if (sharedSection == null)
        {
            sharedSection = new SpriteSheet[1];
            sharedSection[0] = new SpriteSheet(true, this);
        }
        this.sections = sharedSection;
        this.sectionSizes = MAX_ONLY;
        sectionIndexMap = EMPTY_OFFSETS;
        sectionStarts = EMPTY_OFFSETS;
        animations = new Interpolator[] { new Interpolator() };
    }

    public ResourceSet(int resourceId, boolean optimized) throws EOFException
    {
        if (resourceId == -1)
        {
            initEmpty();
            return;
        }

        if (!optimized)
        {
            Sprite.prepare();
        }

        ByteSource stream = Platform.openStream(resourceId);

        // one header byte: bit 0 selects byte-sized bounds, bit 1 byte-sized section lengths
        int header = stream.readUnsignedByte();
        // A cleared bit selects the byte form.
        boolean compact = (header & 0x01) == 0;
        boolean compactLengths = (header & 0x02) == 0;

        int count = stream.readUnsignedByte();
        sectionSizes = new int[count];
        sectionStarts = new int[count];
        if (count > 1)
        {
            // The index map exists only when there are several sections. isSectioned checks the
            // count first, so a single section never reads the map.
            sectionIndexMap = new int[count];
        }

        sections = new SpriteSheet[count];
        animations = new Interpolator[count];
        for (int i = 0; i < count; i++)
        {
            animations[i] = new Interpolator();
        }
        looping = stream.readBoolean();
        // This flag is read only to advance the stream.
        stream.readBoolean();

        if (compact)
        {
            // In the compact form, origins are signed bytes and sizes are unsigned bytes.
            originX = stream.readByte();
            originY = stream.readByte();
            width = stream.readUnsignedByte();
            height = stream.readUnsignedByte();
        }
        else
        {
            originX = stream.readShort();
            originY = stream.readShort();
            width = stream.readShort();
            height = stream.readShort();
        }

        frameCount = stream.readUnsignedByte();

        for (int i = 0; i < count; i++)
        {
            // An entry of 255 marks a section with its own data. Any other value names the section
            // it shares.
            int entry = stream.readUnsignedByte();
            if (count > 1)
            {
                sectionIndexMap[i] = entry;
            }
            if (!isSectioned(i))
            {
                sections[i] = new SpriteSheet(false, this);
            }
        }
        boolean hasWildcard = false;
        int start = 0;
        int size;

        for (int i = 0; i < count; i++)
        {
            if (compactLengths)
            {
                size = stream.readUnsignedByte();
            }
            else
            {
                // Masking reads the length as unsigned, from 0 to 65535.
                size =  stream.readShort() & 0xffff;
            }
            // A length of 0 stands for an open-ended section.
            if (size == 0)
            {
                size = Integer.MAX_VALUE;
                hasWildcard = true;
            }
            sectionSizes[i] = size;
            sectionStarts[i] = start;
            // Starts accumulate: lengths 10, 20 and 5 give starts 0, 10 and 30, and a total of 35.
            start += size;
        }
        if (!hasWildcard)
        {
            totalLength = sectionStarts[count - 1] + sectionSizes[count - 1];
        }

        // Also read only to advance the stream to the sheet data.
        stream.readBoolean();
        for (int i = 0; i < count; i++)
        {
            if (!isSectioned(i))
            {
                // Sheets load in section order from the same stream, so the stream layout must
                // follow that order.
                sections[i].load(stream, compact, optimized);
            }
        }
        // Aliases are filled in only after all own sheets have loaded, so each alias points at a
        // sheet that is already loaded.
        if (count > 1)
        {
            for (int i = 0; i < count; i++)
            {
                int mapped = sectionIndexMap[i];
                if (isSectioned(i))
                {
                    sections[i] = sections[mapped];
                }
            }
        }
    }

    public int getOriginX()
    {
        return originX;
    }

    public int getOriginY()
    {
        return originY;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getOriginXValue()
    {
        return originX;
    }

    public int getOriginYValue()
    {
        return originY;
    }

    public int getWidthValue()
    {
        return width;
    }

    public int getHeightValue()
    {
        return height;
    }

    public int getSectionCount()
    {
        return sections.length;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public int getTotalLength()
    {
        return totalLength;
    }

    public int getSectionStart(int index)
    {
        return sectionStarts[index];
    }

    public int getSectionSize(int index)
    {
        return sectionSizes[index];
    }

    /**
     * Scans from the last section for the first start not above value. With starts 0, 10 and 30, a
     * value of 12 gives 1. Values below 0 give -1.
     */
    public int findSection(int value)
    {
        int index = sectionSizes.length;
        while (--index >= 0)
        {
            if (value >= sectionStarts[index])
            {
                return index;
            }
        }
        return -1;
    }

    public SpriteSheet getSection(int index)
    {
        return sections[index];
    }

    public boolean isSectioned(int index)
    {
        return getSectionCount() > 1 && sectionIndexMap[index] != 255;
    }

    public int getFrameValue(int sectionIndex, int frameIndex, boolean flag)
    {
        return animations[sectionIndex].valueAt(frameIndex, flag);
    }

    public void paintSection(int xOffset, int yOffset, int flags)
    {
        int position = flags;
        int totalLen = getTotalLength();
        if(position >= totalLen)
        {
            // With a total of 35, position 37 becomes 2 and lands in section 0. The unwrapped
            // flags still go to render.
            position %= totalLen;
        }
        int index = findSection(position);
        sections[index].render(xOffset, yOffset, flags);
    }

    public void release()
    {
        int index = sections.length;
        while (--index >= 0)
        {
            // An aliased sheet appears in several slots and is cleared once per slot.
            sections[index].clearSize();
        }
        Sprite.notifyRelease(this, -1);
    }

    public boolean isValid()
    {
        return valid;
    }
}
