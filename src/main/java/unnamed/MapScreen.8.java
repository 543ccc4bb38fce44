package unnamed;

import app.engine.HG;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the map screen's bars, panels and popups and holds its scrolling
 * message panel.
 */
public final class MapScreen {
  public static int scrollX;
  public static int scrollY;
  private static int layoutMode;

  private static int lastMode;
  private static int moveX;

  private static int moveY;
  private static int cellY;

  private static IntList auxList;
  private static double animEndX;
  private static double animEndY;
  private static int[] choiceIndices;
  private static int panelX;
  private static int panelY;
  private static int panelWidth;
  private static int panelHeight;
  public static IntList itemList;
  private static IntList bufferC;
  private static int scrollStep;
  private static boolean animating;
  private static byte phase2;
  private static int gridSize = 64;

  private static void drawBar(Graphics g, int x, int y, int type, int lvl, int maxLvl, int n, boolean first, int len) {
    y += 3;
    int src = Math.min(Board.slotFill(type), n);
    int w = Board.slotFlags(type) >> 16;
    w = Board.tileFrames[w];
    Device.drawBox(g, x, y, len, !first ? 94 : 95);
    len -= 4;
    int u = src * len / n;
    lvl = lvl < 0 ? 0 : lvl;
    maxLvl = maxLvl > n ? n : maxLvl;
    int x1 = lvl * len / n;
    int x2 = maxLvl * len / n;
    if (u == len) {
      drawRepeatedBar(g, x, y, len, w);
      if (x1 < u && x1 != 0) {
        Device.drawSprite(g, x + x1, y, w, 16476);
      }
    } else if (u > 0) {
      drawRepeatedBar(g, x, y, u, w);
      if (len - u - 2 > 0) {
        drawRepeatedBar(g, x + u + 2, y, len - u - 2, 96);
      }
      if (x1 < u && x1 != 0) {
        Device.drawSprite(g, x + x1, y, w, 16476);
      }
      if (x2 > u && x2 != len) {
        Device.drawSprite(g, x + x2, y, 96, 16476);
      }
    } else {
      drawRepeatedBar(g, x, y, len, 96);
      if (x2 > u && x2 != len) {
        Device.drawSprite(g, x + x2, y, 96, 16476);
      }
    }
  }

  private static void drawTrack(Graphics g, int x, int y, int len, int lvl, int maxLvl) {
    if (maxLvl == 0) {
      return;
    }
    int h1 = Device.frameHeight(162, 0);
    int h2 = Device.frameHeight(162, 16);
    int h3 = Device.frameHeight(162, 32);
    int h4 = Device.frameHeight(162, 48);
    int b = y + len - h2 - h3;
    int c = y + h1;
    Device.drawSprite(g, x, y, 162, 0);
    do {
      Device.drawSprite(g, x, c, 162, 16);
    } while ((c += h2) < b);
    Device.drawSprite(g, x, b, 162, 16);
    Device.drawSprite(g, x, y + len - h3, 162, 32);
    Device.drawSprite(g, x, y + (len - h4) * lvl / maxLvl, 162, 48);
  }

  private static void drawDivider(Graphics g, int x, int y, int len) {
    int o = HG.timeMs / 100 % 5;
    Device.drawSprite(g, x - o, y, 164, 16536);
    Device.drawSprite(g, x + o + len, y, 164, 16537);
  }

  private static void drawHeader(Graphics g, int x, int y) {
    Device.drawSprite(g, x, y, 115, 16500);
    Device.drawSprite(g, x, y + Device.frameHeight(115, 16500), 115, 16501);
  }

  private static void drawTicks(Graphics g, int x, int y, int val, int max) {
    for (int i = 0; i <= max; i++) {
      Device.drawSprite(g, x - max * 11 + i * 11, y - 1, 163, 0);
      if (val >= i) {
        Device.drawSprite(g, x - max * 11 + i * 11, y - 1, 163, 1);
      }
    }
  }

  private static void drawLabel(Graphics g, int x, int y, int len, int type) {
    if (type != 156 && type != 157) {
      Device.drawCentered(g, x + len / 2, y, 158);
      Device.drawSprite(g, x + len / 2, y, 159, type);
    } else {
      Device.drawCentered(g, x + len / 2, y, type);
    }
  }

  private static int drawLeftCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16488, 16489, 16490);
    }
    return Device.frameHeight(115, 16489);
  }

  private static int drawRightCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16491, 16492, 16493);
    }
    return Device.frameHeight(115, 16492);
  }

  private static int drawDoubleCap(Graphics g, int x, int y, int len) {
    int h;
    h = Device.frameHeight(115, 16503);
    drawPanelSegments(g, x, y, len, 115, 16502, 16503, 16504);
    drawPanelSegments(g, x, y + h, len, 115, 16502, 16503, 16504);
    return h << 1;
  }

  private static int drawMiddle(Graphics g, int x, int y, int len) {
    drawPanelSegments(g, x, y, len, 115, 16494, 16495, 16496);
    return Device.frameHeight(115, 16495);
  }

  private static int drawEndCap(Graphics g, int x, int y, int len) {
    if (g != null) {
      drawPanelSegments(g, x, y, len, 115, 16497, 16498, 16499);
    }
    return Device.frameHeight(115, 16498);
  }

  private static void drawIcon(Graphics g, int x, int y, int type, int size) {
    x -= (24 + size * 14) / 2;
    y -= 24;
    drawGrid3(g, x, y, type, false, size);
  }

  private static void drawItemSmall(Graphics g, int x, int y, int type) {
    x -= 12;
    y -= 24;
    drawSmallCell(g, x, y, type, false);
  }

  private static void drawTriple(Graphics g, int x, int y, int t, int a, int b) {
    x -= 19;
    y -= 48;
    drawGrid3(g, x, y, t, false, 1);
    y += 24;
    x -= 5;
    drawSmallCell(g, x, y, a, false);
    drawSmallCell(g, x + 24, y, b, false);
  }

  private static void drawPair(Graphics g, int x, int y, int t, int o) {
    x -= 19;
    y -= 48;
    drawGrid3(g, x, y, t, false, 1);
    y += 24;
    x += 7;
    drawSmallCell(g, x, y, o, false);
  }

  private static void drawIconRow(Graphics g, int x, int y, int[] slots) {
    if (slots == null) {
      return;
    }
    boolean s = true;
    if (x < 0) {
      x += 9;
      s = false;
    }
    for (int i = 0; i < slots.length; i++) {
      if (Board.slotStatus(slots[i]) != 0) {
        return;
      }
      if (i > 0) {
        if (s) {
          x += 2;
        }
        Device.drawSprite(g, x, y, 151, i == 1 ? 16522 : 16523);
        x += Device.spriteWidth(151);
        if (s) {
          x += 2;
        }
      }
      drawCell(g, x, y, slots[i], false);
      x += 24;
    }
  }

  private static void drawIconRowCompact(Graphics g, int x, int y, int[] slots) {
    if (slots == null) {
      return;
    }
    boolean s = true;
    int n = 0;
    if (x <= 0) {
      s = false;
      x += 9;
    }
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != -1) {
        if (n > 0) {
          if (s) {
            x += 2;
          }
          Device.drawSprite(g, x, y, 151, 16523);
          x += Device.spriteWidth(151);
          if (s) {
            x += 2;
          }
        }
        drawCell(g, x, y, slots[i], false);
        x += 24;
        n++;
      }
    }
  }

  private static int measureIconRow(int[] slots) {
    int w = 0;
    int n = 0;
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == -1 || Board.slotStatus(slots[i]) == 0) {
        if (slots[i] != -1) {
          if (n > 0) {
            w += 4 + Device.spriteWidth(151);
          }
          w += 24;
          n++;
        }
      } else {
        return w;
      }
    }
    return w;
  }

  private static void drawPopup(Graphics g, int x, int y, int mode, int arg, boolean arr1, boolean arr2) {
    int rows = 2;
    if (mode == 0 || mode == 1) {
      rows++;
    }
    if (mode == 11 && Device.screenWidth * 10 / 88 > 25) {
      rows += 2;
    }
    int left = x - 96;
    int top = y - rows * 22 - 14;
    int rowY = top + drawLeftCap(g, left, top, 192);
    for (int i = 0; i < rows; i++) {
      drawPanelSegments(g, left, rowY, 192, 115, 16508, 16509, 16510);
      rowY += Device.frameHeight(115, 16509);
    }
    drawMiddle(g, left, rowY, 192);
    switch (mode) {
      case 0:
        Device.drawSprite(g, x - 22, y - 22, 16, 0);
        Device.drawSprite(g, x - 22 + 44, y, 16, 0);
        if (arg < 2) {
          Device.drawSprite(g, x - 22, y - 22, 45, arg + 16443);
          Device.drawSprite(g, x - 22 + 44, y, 45, arg + 16445);
        } else {
          Device.drawSprite(g, x - 22, y - 22, 46, 16447);
          Device.drawSprite(g, x - 22 + 44, y, 46, 16448);
        }
        break;
      case 1:
        Device.drawSprite(g, x + 22, y - 22, 16, 0);
        Device.drawSprite(g, x + 22 - 44, y, 16, 0);
        Device.drawSprite(g, x + 22, y - 22, 47, arg + 16449);
        Device.drawSprite(g, x + 22 - 44, y, 47, arg + 16452);
        break;
      case 2:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 48, arg + 16455);
        break;
      case 3:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 40, arg + 16430);
        break;
      case 4:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 30, 0);
        break;
      case 5:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 31, arg + 16406);
        break;
      case 6:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 35, arg + 16415);
        break;
      case 7:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 42, arg + 16436);
        break;
      case 8:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 36, arg + 16418);
        break;
      case 9:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 37, arg + 16421);
        break;
      case 10:
        Device.drawCentered(g, x, y, 25);
        Device.drawSprite(g, x, y, 41, arg + 16433);
        break;
      case 11:
        if (Device.screenWidth * 10 / 88 > 25) {
          Device.drawSprite(g, x, y - 44, 43, 0);
          Device.drawSprite(g, x - 44, y - 22, 43, 0);
          Device.drawSprite(g, x + 44, y - 22, 43, 0);
          Device.drawSprite(g, x, y, 43, 0);
          Device.drawSprite(g, x, y - 44, 44, 16439);
          Device.drawSprite(g, x - 44, y - 22, 44, 16440);
          Device.drawSprite(g, x + 44, y - 22, 44, 16441);
          Device.drawSprite(g, x, y, 44, 16442);
        } else {
          Device.drawSprite(g, x, y, 43, 0);
        }
        break;
      case 12:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 49, 16458);
        break;
      case 13:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 38, arg + 16424);
        break;
      case 14:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 39, arg + 16427);
        break;
      case 96:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 34, 0);
        break;
      case 112:
        Device.drawSprite(g, x, y, 16, 0);
        Device.drawSprite(g, x, y, 32, 16412);
        break;
      default:
        break;
    }
    // only the kinds 0..14 show their level ticks
    if (mode >= 0 && mode <= 14) {
      drawTicks(g, x + 96 - 6, y - rows * 22 - 14, arg, LevelPack.iconFor(mode));
    }
    if (arr1) {
      int i = HG.timeMs / 100 % 5;
      Device.drawSprite(g, x - 96 - i, y - rows * 22 / 2, 164, 16540);
      Device.drawSprite(g, x + 96 + i, y - rows * 22 / 2, 164, 16541);
    }
    if (arr2) {
      int i = HG.timeMs / 100 % 5;
      Device.drawSprite(g, x, y - rows * 22 - i, 164, 16525);
      Device.drawSprite(g, x, y + i, 164, 16527);
    }
    panelX = x - 96;
    panelY = y - rows * 22;
    panelWidth = 192;
    panelHeight = rows * 22;
  }

  private static void drawPanelSegments(Graphics g, int x, int y, int len, int id, int a, int m, int b) {
    int la = Device.frameWidth(id, a);
    int lm = Device.frameWidth(id, m);
    int lb = Device.frameWidth(id, b);
    int e = x + len - lm - lb;
    int c = x + la;
    Device.drawSprite(g, x, y, id, a);
    do {
      Device.drawSprite(g, c, y, id, m);
    } while ((c += lm) < e);
    Device.drawSprite(g, e, y, id, m);
    Device.drawSprite(g, x + len - lb, y, id, b);
  }

  private static void drawRepeatedBar(Graphics g, int x, int y, int len, int id) {
    int la = Device.frameWidth(id, 16472);
    int lm = Device.frameWidth(id, 16473);
    int c = x + len - lm;
    int e = x;
    if (len >= la) {
      int b = x + len - la;
      do {
        Device.drawSprite(g, e, y, id, 16472);
      } while ((e += la) < b);
      Device.drawSprite(g, b, y, id, 16472);
    } else if (len >= lm) {
      int b = x + len - lm;
      do {
        Device.drawSprite(g, e, y, id, 16473);
      } while ((e += lm) < b);
      Device.drawSprite(g, b, y, id, 16473);
    } else {
      int l = Device.frameWidth(id, 16474);
      int b = x + len - l;
      do {
        Device.drawSprite(g, e, y, id, 16474);
      } while ((e += l) < b);
      Device.drawSprite(g, b, y, id, 16474);
      return;
    }
    Device.drawSprite(g, x, y, id, 16471);
    Device.drawSprite(g, c, y, id, 16475);
  }

  public static void drawFrame(Graphics g) {
    Device.drawCaption(g, Device.screenWidth, Device.screenHeight / 2 - 4, 149, 16513, 24);
    Device.drawCaption(g, Device.screenWidth + Device.spriteWidth(149), Device.screenHeight / 2, 149, 16512, 40);
    Device.drawCaption(g, Device.screenWidth, Device.screenHeight / 2, 150, 16521, 32);
  }

  private TextScroller scroller;
  private int arrowDir = -1;
  private int savedLeft = -1;
  private int savedTop = -1;
  private int anchorX = -1;
  private int anchorY = -1;
  private int openedAt;
  private int autoCloseDelay = 0;

  public final void showMessage(String text, int lines, int ticks, int font, int lineGap, int lineStep) {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.spriteWidth(150) - 16, gridSize, 0);
    }
    scroller.addText(text, new int[]{font, -1, -1, lines, 0, lineGap, lineStep});
  }

  /**
   * Adds each line of the text; lines that the dictionary translates use
   * <code>params</code>, the others <code>altParams</code>.
   */
  public final void addText(String text, int[] altParams, int[] params, Hashtable dict) {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.spriteWidth(150) - 16, gridSize, 0);
    }
    String t = text;
    TextScroller n1 = this.scroller;
    int[] qArr = params;
    int[] b1Arr = altParams;
    Hashtable h = dict;
    String[] items = Device.splitLines(t);
    for (int i = 0; i < items.length; i++) {
      String s = Device.translate(items[i], h);
      if (items[i].equals(s)) {
        n1.addText(items[i], b1Arr);
      } else {
        n1.addText(s, qArr);
      }
    }
  }

  /**
   * Adds a text line for every slot of the grid that holds the empty code.
   */
  public final void fillPanel() {
    if (scroller == null) {
      scroller = new TextScroller(Device.screenWidth - 40 - 2 * Device.spriteWidth(150) - 16, gridSize, 0);
    }
    for (int i = 0; i < LevelPack.slotGrid.length; i++) {
      for (int a = 0; a < LevelPack.slotGrid[i].length; a++) {
        if (LevelPack.slotGrid[i][a] == Board.emptyCode) {
          scroller.addText(Hero.slotKey(i, a), new int[]{1, -1, -1, 2, 0, Device.frameSize(28), Device.frameSize(28)});
        }
      }
    }
  }

  public final void setTargetFrom(Animator mapNode) {
    if (mapNode == null) {
      return;
    }
    savedLeft = mapNode.getCol() * 44 + mapNode.getRow() * 44 - Device.screenWidth / 2;
    savedTop = mapNode.getRow() * 22 - mapNode.getCol() * 22 - Device.screenHeight / 2;
  }

  /**
   * Sets the anchor so that the given node is centred on the screen.
   */
  public final void setAnchorFrom(Animator mapNode) {
    if (mapNode == null) {
      return;
    }
    anchorX = mapNode.getCol() * 44 + mapNode.getRow() * 44 - Device.screenWidth / 2;
    anchorY = mapNode.getRow() * 22 - mapNode.getCol() * 22 - Device.screenHeight / 2;
  }

  public final void setAutoCloseDelay(int ms) {
    autoCloseDelay = ms;
  }

  public final void setArrowDir(int dir) {
    arrowDir = dir;
  }

  private void drawPanel(Graphics g) {
    if (scroller != null) {
      int top = Device.screenHeight - scroller.height - 30;
      Device.drawPanelBox(g, Device.screenWidth / 2 - scroller.width / 2 - 20, top, scroller.width + 40, scroller.height + 30, 113);
      int y = Device.screenHeight - 15 - scroller.height;
      if (scroller.contentHeight > scroller.height) {
        drawTrack(g, Device.screenWidth / 2 + scroller.width / 2 + 17, y, scroller.height, scroller.scrollY, scroller.contentHeight - scroller.height);
      }
      switch (arrowDir) {
        case 0:
        case 1:
          Device.drawSprite(g, Device.screenWidth / 2 - scroller.width / 3, top, 147, arrowDir);
          break;
        case 2:
        case 3:
          Device.drawSprite(g, Device.screenWidth / 2 + scroller.width / 3, top, 147, arrowDir);
          break;
        default:
          break;
      }
      scroller.paint(g, Device.screenWidth / 2, y, 17);
    }
  }

  private boolean handleKey(int key) {
    switch (key) {
      case 2:
        if (scroller != null) {
          scroller.setSpeed(0, -scrollStep);
        }
        return false;
      case 5:
        if (scroller != null) {
          scroller.setSpeed(0, scrollStep);
        }
        return false;
      case 6:
      case 7:
      case 8:
        if (HG.timeMs - openedAt > autoCloseDelay) {
          popScreen();
        }
        return true;
      default:
        return false;
    }
  }

  private boolean resetScroll() {
    if (scroller != null) {
      scroller.setSpeed(0, 0);
    }
    return true;
  }
}
