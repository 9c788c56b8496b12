/**
 * Holds one page's text as a char array tied to a file offset, and can build that page on a
 * background thread: startTask marks the owning BookReader busy, then run asks it to build the
 * page at offset and push the result.
 */
public class TextBuffer implements Runnable {

    public int offset;
    public int length;
    public int end;
    public char[] chars;
    public BookReader owner;
    public boolean finished;

    public TextBuffer(int o)
    {
        offset = o;
        length = 0;
        end = o + 1;
        chars = null;
        finished = false;
    }


    public final void setText(String t)
    {
        length = t.length();
        chars = new char[length];
        t.getChars(0, length, chars, 0);
    }

    public final String getText()
    {
        return new String(chars);
    }

    public final char[] getChars()
    {
        return chars;
    }

    /**
     * Copies only the first len chars of buf, so the caller can reuse buf afterwards.
     */
    public final void setChars(char[] buf, int len)
    {
        chars = new char[len];
        System.arraycopy(buf, 0, chars, 0, len);
    }

    public final int getLength()
    {
        return chars.length;
    }

    public final void startTask(BookReader owner, int offset)
    {
        this.offset = offset;
        this.owner = owner;
        owner.busy = true;
        new Thread(this).start();
    }

    public final int size()
    {
       return getLength();
    }

    public final int countLines()
    {
        int l = 1;
        for (int i = chars.length - 1; i >=0; i--)
          if (chars[i] == '\n') l++;
        return l;
    }


    public final void run()
    {
            owner.pushPage(owner.buildPage(offset, (char)0));
    }

}
