/*
 * Searches the selected book entries for a pattern and turns the hits into a grouped, scrollable
 * result list. The constructor resets the EventListener's name, value and item vectors and its
 * flags, then calls run directly, so the whole search happens on the caller's thread. For each
 * entry, run reads /0/<name>.dat and collects match offsets, either by text delimiter or by keypad
 * byte scan. It merges them into an ItemGroup keyed by the name's part before a dash and rebuilds
 * the ScrollMenu. At the end it either sorts and shows the groups or shows a notice banner, then
 * cancels the animation timer.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PageLoader implements Runnable {
  private byte[] data;
  private InputStream stream;
  private String text;
  private String delimiter;
  /**
   * Hit offsets of the current entry as decimal strings; both search methods clear and refill it,
   * and the grouping step copies them into ItemGroup children.
   */
  private Vector offsets;
  private Vector items;
  /**
   * Hits counted across all entries; once it reaches 500 the remaining entries are skipped.
   */
  private int count;
  private final EventListener owner;

  public PageLoader(EventListener list) {
    this.owner = list;
    EventListener.setItemNames(list, new Vector());
    EventListener.setItemValues(list, new Vector());
    offsets = new Vector();
    EventListener.setItems(list, new Vector());
    count = 0;
    EventListener.setInSubmenu(list, true);
    EventListener.setEnabledFlag(list, false);
    EventListener.markQuit(true);
    EventListener.setBlocked(list, true);
    EventListener.setLoading(list, true);
    BookCanvas.started = true;
    EventListener.getOwner(list).verseList = new Vector();
    // run is invoked directly rather than on a Thread, so the constructor returns only after the
    // search and menu rebuild are done.
    run();
  }

  public final void run() {
    for (int i = 0; i < EventListener.getSelectedItems(owner).size(); i++) {
      // An entry is skipped once 500 hits are counted or while the quit flag is false; skipped
      // entries do not advance the progress bar.
      if (count >= 500) continue;
      if (!EventListener.isQuitRequested()) continue;
      String entryName = String.valueOf(new StringBuffer()
          .append(EventListener.getSelectedItems(owner).elementAt(i)).append(""));
      // Cleared first so that an entry whose resource cannot be opened leaves stream null and is
      // passed over entirely, progress bar included.
      stream = null;
      stream = Sprite.openResource(
          new StringBuffer().append("/0/").append(entryName).append(".dat").toString());
      if (stream != null) {
        data = null;
        try {
          // available() is taken as the entry's full size; readFully stops early at end of stream,
          // leaving any unread tail as zero bytes.
          data = new byte[stream.available()];
          readFully(stream, data);
          stream.close();
        } catch (IOException ignored) {
        }
        // Toggle 0 searches the decoded text for the page delimiter; toggle 1 scans the raw bytes
        // against the keypad entry.
        if (EventListener.getSelectedToggle(owner) == 0) {
          text = new String(data);
          splitText(text);
        } else if (EventListener.getSelectedToggle(owner) == 1) {
          scanBytes(data);
        }
        try {
          // Only an entry with at least one hit creates or extends a group; its hit count is added
          // toward the 500 cap.
          if (offsets.size() > 0) {
            count += offsets.size();
            int groupIndex;
            // A dashed name such as 12-2 joins the group whose title starts with 12-; a name
            // without a dash always starts a new group.
            if ((groupIndex = findRecordIndex(
                String.valueOf(EventListener.getSelectedItems(owner).elementAt(i)))) == -1) {
              ItemGroup group = new ItemGroup(owner);
              group.title = entryName;
              group.children = new Vector();
              for (int j = 0; j < offsets.size(); j++) {
                group.children.addElement(offsets.elementAt(j));
              }
              // For a dashed entry the label records the range of this entry's hits within the
              // group's children: the first chunk covers 0 up to its hit count, e.g. x 0 and y 3
              // for three hits.
              if (String.valueOf(EventListener.getSelectedItems(owner).elementAt(i))
                  .indexOf("-") != -1) {
                Label label = new Label();
                label.text = String.valueOf(EventListener.getSelectedItems(owner).elementAt(i));
                label.x = 0;
                label.y = offsets.size();
                EventListener.getOwner(owner).verseList.addElement(label);
              }
              stream = null;
              stream = Sprite.openResource("/0/c.bin");
              data = null;
              int dash;
              int page;
              // The page number is the whole name or the part before the dash, e.g. 12 for 12-2;
              // pageOffsets[page] holds the byte start and the length of that page's slice of
              // /0/c.bin.
              if ((dash = entryName.indexOf("-")) == -1) {
                page = Integer.parseInt(entryName);
              } else {
                page = Integer.parseInt(entryName.substring(0, dash));
              }
              try {
                data = new byte[EventListener.getOwner(owner).pageOffsets[page][1]];
                skipFully(stream, EventListener.getOwner(owner).pageOffsets[page][0]);
                readFully(stream, data);
                stream.close();
              } catch (IOException ignored) {
              }
              // Every three digits form one code, stored shifted by 100
              int index = 1;
              StringBuffer buffer = new StringBuffer();
              // Reading starts at the second byte and index starts at 1, so bytes 1 to 3 form the
              // first code, bytes 4 to 6 the next, and so on.
              for (int j = 1; j < data.length; j++) {
                buffer.append((char) (short) data[j]);
                if (index % 3 == 0) {
                  short value = (short) (Short.parseShort(buffer.toString()) - 100);
                  // A negative result is wrapped into 0 to 255: the digits 050 give 50 minus 100,
                  // which is -50, then 206.
                  if (value < 0) value = (short) (value + 256);
                  EventListener.getItemNames(owner).addElement(new StringBuffer().append(value).append("").toString());
                  group.items.addElement(new StringBuffer().append(value).append("").toString());
                  buffer.delete(0, buffer.length());
                }
                index++;
              }
              // The group's codes are followed by the literal 222, then the hit count as words
              // appended from the last element of numberToWords to the first, then 223. The value
              // added next is the name list's size, marking where this group's run ends: five
              // codes, 222, two words and 223 give 9 for the first group.
              EventListener.getItems(owner).addElement(group);
              EventListener.getItemNames(owner).addElement("222");
              items = new Vector();
              items = BookCanvas.numberToWords(offsets.size());
              for (int j = items.size() - 1; j >= 0; j--) {
                EventListener.getItemNames(owner).addElement(items.elementAt(j));
              }
              EventListener.getItemNames(owner).addElement("223");
              EventListener.getItemValues(owner).addElement(new StringBuffer()
                  .append(EventListener.getItemNames(owner).size()).append("").toString());
              // The previous menu is stopped and dropped before a new one is built over the
              // updated lists.
              if (EventListener.getOwner(owner).scrollMenu != null) {
                EventListener.getOwner(owner).scrollMenu.stopScroll();
                EventListener.getOwner(owner).scrollMenu = null;
              }
              // While loading, the menu is one font line shorter than the page and carries only
              // labelFive; the final menu below uses the full page size and adds labelFour.
              EventListener.getOwner(owner).scrollMenu = new ScrollMenu(
                  EventListener.getOwner(owner),
                  EventListener.getItemNames(owner),
                  EventListener.getItemValues(owner),
                  null,
                  MBook.BORDER_LEFT + 10,
                  MBook.BORDER_UP,
                  BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 17,
                  EventListener.getPageSize(owner) - BitmapFont.mainHeight);
              EventListener.getOwner(owner).scrollMenu.setSoftKeys(
                  EventListener.getOwner(owner).labelFive, null, null);
              EventListener.setSelectedItem(owner, EventListener.getItemValues(owner).size());
              EventListener.getOwner(owner).scrollMenu.selectLast();
            } else {
              // For an existing group the label's x is the children count before this entry's hits
              // are appended and y the count after, e.g. 3 and 5 when two hits follow three.
              ItemGroup group = (ItemGroup) EventListener.getItems(owner).elementAt(groupIndex);
              Label label = new Label();
              label.text = String.valueOf(EventListener.getSelectedItems(owner).elementAt(i));
              label.x = group.children.size();
              for (int j = 0; j < offsets.size(); j++) {
                group.children.addElement(offsets.elementAt(j));
              }
              label.y = group.children.size();
              EventListener.getOwner(owner).verseList.addElement(label);
            }
          }
        } catch (Exception ignored) {
        }
        EventListener.getOwner(owner).signProgressBar.advance();
        EventListener.getOwner(owner).repaint();
        // Every tenth processed entry busy-waits about 20 ms.
        if (EventListener.getOwner(owner).signProgressBar.getCount() % 10 == 0) {
          spinWait(20L);
        }
      }
    }
    EventListener.setLoading(owner, false);
    EventListener.setBlocked(owner, false);
    BookCanvas.started = true;
    EventListener.getSelectedItems(owner).removeAllElements();
    EventListener.getOwner(owner).signProgressBar = null;
    // With hits, the groups are sorted and names and values are rebuilt in the new order with the
    // same layout as during loading; the selection returns to 0 and any notice banner is stopped.
    if (EventListener.getItems(owner).size() > 0) {
      sortRecords();
      EventListener.getOwner(owner).keypad.clear();
      EventListener.getOwner(owner).keypad.setLocked(false);
      EventListener.getItemNames(owner).removeAllElements();
      EventListener.getItemValues(owner).removeAllElements();
      for (int i = 0; i < EventListener.getItems(owner).size(); i++) {
        ItemGroup group = (ItemGroup) EventListener.getItems(owner).elementAt(i);
        for (int j = 0; j < group.items.size(); j++) {
          EventListener.getItemNames(owner).addElement(group.items.elementAt(j));
        }
        EventListener.getItemNames(owner).addElement("222");
        items = new Vector();
        items = BookCanvas.numberToWords(group.children.size());
        for (int k = items.size() - 1; k >= 0; k--) {
          EventListener.getItemNames(owner).addElement(items.elementAt(k));
        }
        EventListener.getItemNames(owner).addElement("223");
        EventListener.getItemValues(owner).addElement(new StringBuffer()
            .append(EventListener.getItemNames(owner).size()).append("").toString());
      }
      if (EventListener.getOwner(owner).scrollMenu != null) {
        EventListener.getOwner(owner).scrollMenu.stopScroll();
        EventListener.getOwner(owner).scrollMenu = null;
      }
      EventListener.getOwner(owner).scrollMenu = new ScrollMenu(
          EventListener.getOwner(owner),
          EventListener.getItemNames(owner),
          EventListener.getItemValues(owner),
          null,
          MBook.BORDER_LEFT + 10,
          MBook.BORDER_UP,
          BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 17,
          EventListener.getPageSize(owner));
      EventListener.getOwner(owner).scrollMenu.setSoftKeys(
          EventListener.getOwner(owner).labelFive,
          null,
          EventListener.getOwner(owner).labelFour);
      EventListener.setEnabledFlag(owner, false);
      EventListener.setInSubmenu(owner, true);
      EventListener.setSelectedItem(owner, 0);
      if (EventListener.getOwner(owner).banner != null) {
        EventListener.getOwner(owner).banner.stop();
        EventListener.getOwner(owner).banner = null;
      }
      EventListener.getOwner(owner).repaint();
    } else {
      if (BookCanvas.touchEnabled) {
        EventListener.getOwner(owner).virtualKeypad.setState(2);
        BookCanvas.inputMode = 2;
      }
      EventListener.getOwner(owner).keypad.clear();
      EventListener.getOwner(owner).keypad.setLocked(false);
      EventListener.setEnabledFlag(owner, true);
      EventListener.setInSubmenu(owner, false);
      EventListener.clearSelecting(owner, false);
      if (EventListener.getOwner(owner).banner != null) {
        EventListener.getOwner(owner).banner.stop();
        EventListener.getOwner(owner).banner = null;
      }
      EventListener.getOwner(owner).banner = new DelayedAction(
          EventListener.getOwner(owner), EventListener.getLabelNoticeTitle(owner), EventListener.getLabelNoticeMessage(owner), 1500L);
      EventListener.getOwner(owner).repaint();
      EventListener.getOwner(owner).banner.start();
    }
    // The animation timer is cancelled in both outcomes, and its task and timer references are
    // cleared.
    if (EventListener.getAnimTimer(owner) != null) {
      EventListener.getAnimTimer(owner).cancel();
      EventListener.clearAnimTask(owner, null);
      EventListener.clearAnimTimer(owner, null);
    }
    EventListener.setLoader(owner, null);
  }

  /**
   * Records the absolute position of every occurrence of the page delimiter. After each hit the
   * text is cut one character past the delimiter's end and consumed keeps the cut length, so
   * offsets stay relative to the original. With delimiter ab, input xabyyab gives 1; the rest,
   * yab, gives 1 plus 4, which is 5, and the loop stops because that match reaches the end.
   */
  private void splitText(String input) {
    int consumed = 0;
    offsets.removeAllElements();
    delimiter = new String(EventListener.getPageData(owner));
    int index;
    while ((index = input.indexOf(delimiter)) != -1) {
      offsets.addElement(new StringBuffer().append(index + consumed).append("").toString());
      if (index + delimiter.length() >= input.length()) break;
      input = input.substring(index + delimiter.length() + 1);
      consumed += index + delimiter.length() + 1;
    }
  }

  // Collects the start offsets of every match of the search code in the bytes
  private void scanBytes(byte[] bytes) {
    // position counts entry keys matched so far and skipped counts the diacritics inside that
    // partial match.
    short position = 0;
    short skipped = 0;
    offsets.removeAllElements();
    for (int i = 0; i < bytes.length; i++) {
      short value = bytes[i];
      // Bytes are widened to 0 to 255 before comparing with the keypad codes.
      if (value < 0) value = (short) (value + 256);
      // Diacritics never break or extend a match; inside one they are counted so its start offset
      // can be recovered.
      if (BookCanvas.isDiacritic(value)) {
        if (position > 0) skipped++;
        continue;
      }
      boolean match = false;
      // A byte matches the current entry key if it equals its base code or any of its three shape
      // codes.
      if (value == EventListener.getOwner(owner).keypad.getBaseKey(position)) {
        match = true;
      } else if (value == EventListener.getOwner(owner).keypad.getShapeA(position)) {
        match = true;
      } else if (value == EventListener.getOwner(owner).keypad.getShapeB(position)) {
        match = true;
      } else if (value == EventListener.getOwner(owner).keypad.getShapeC(position)) {
        match = true;
      }
      if (match) {
        if (position == EventListener.getOwner(owner).keypad.getEntryCount() - 1) {
          // The start is the current index minus the matched keys and the skipped diacritics: for
          // a three-key entry hit at 10, 11 and 13 with a diacritic at 12, i is 13, position 2 and
          // skipped 1, giving 10.
          offsets.addElement(new StringBuffer().append(i - position - skipped).append("").toString());
          position = 0;
          skipped = 0;
        } else {
          position++;
        }
      } else {
        // On a mismatch i is moved back by the matched count, so after the loop's increment the
        // scan resumes one byte after where the partial match began, when no diacritic was inside
        // it.
        i -= position;
        position = 0;
        skipped = 0;
      }
    }
  }

  /**
   * Fills buf until it is full or read returns no bytes; a short stream leaves the rest of buf
   * untouched without error.
   */
  private static void readFully(InputStream in, byte[] buf) throws IOException {
    int n = 0;
    int r;
    while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
  }

  /**
   * skip may return zero before the end, so a single read tells end of stream, where it stops
   * quietly, from a stalled skip.
   */
  private static void skipFully(InputStream in, long count) throws IOException {
    while (count > 0) {
      long s = in.skip(count);
      if (s <= 0) {
        if (in.read() == -1) return;
        s = 1;
      }
      count -= s;
    }
  }

  private void spinWait(long duration) {
    long target = System.currentTimeMillis() + 20L;
    while (System.currentTimeMillis() < target) {
      try {
        Thread.yield();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Each pass takes the remaining group with the most children when up is selected, otherwise the
   * fewest, and moves it to the front. Later picks land in front of earlier ones, so up yields
   * ascending order: sizes 3, 1, 2 end as 1, 2, 3.
   */
  private void sortRecords() {
    ItemGroup group = new ItemGroup(owner);
    for (int i = 0; i < EventListener.getItems(owner).size(); i++) {
      group = (ItemGroup) EventListener.getItems(owner).elementAt(i);
      int best = i;
      int maxSize = group.children.size();
      for (int j = i + 1; j < EventListener.getItems(owner).size(); j++) {
        ItemGroup other = (ItemGroup) EventListener.getItems(owner).elementAt(j);
        if (EventListener.isUpSelected(owner)) {
          if (other.children.size() > maxSize) {
            maxSize = other.children.size();
            best = j;
          }
        } else if (other.children.size() < maxSize) {
          maxSize = other.children.size();
          best = j;
        }
      }
      EventListener.getItems(owner).insertElementAt(EventListener.getItems(owner).elementAt(best), 0);
      EventListener.getItems(owner).removeElementAt(best + 1);
    }
  }

  /**
   * Returns the first group whose title starts with the name up to and including its dash, e.g.
   * 12- for 12-2, or -1 when nothing matches or the name has no dash.
   */
  private int findRecordIndex(String name) {
    int dash;
    if ((dash = name.indexOf("-")) != -1) {
      String prefix = name.substring(0, dash + 1);
      for (int i = 0; i < EventListener.getItems(owner).size(); i++) {
        ItemGroup group;
        if ((group = (ItemGroup) EventListener.getItems(owner).elementAt(i)).title.startsWith(prefix)) {
          return i;
        }
      }
    }
    return -1;
  }
}
