package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Routes keypad input either to the held-key bitmasks or to the overlay menu, and draws that menu
 * with hard-coded coordinates for a 240-pixel-wide screen.
 */
public class EmulatorThread implements Runnable {

  private Image frameImage;
  private Image bufferImage;
  /**
   * Menu state. 0 and 1 mean the exit prompt with the left or right option lit. Otherwise bits 4-7
   * hold the tab (1-4), bits 8-11 the save cursor and bits 12-15 the load cursor, both 1-based
   * with 0 meaning the list is closed. For example, 0x0210 is tab 1 with save slot 2 lit.
   */
  private int frameCount;

  private String[] saveSlots;

  private static byte[] memory;

  private static boolean paused;
  private long lastTimeMillis;
  private long clockMillis;

  private static boolean executing;
  private static boolean initialized;

  /**
   * Held action keys as bits: # -&gt; 1, 9 -&gt; 2, 7 -&gt; 4, * or fire -&gt; 8
   */
  private static int buttonKeys;
  /**
   * Held direction keys as bits: right -&gt; 1, left -&gt; 2, up -&gt; 4, down -&gt; 8
   */
  private static int directionKeys;

  private static SplashCanvas canvas;

  private Graphics graphics;

  public void keyPressed(int keyCode) {
    if (!initialized) {
      return;
    }
    // While paused is true, keys feed the bitmasks. Otherwise they drive the menu.
    if (paused) {
      switch (keyCode) {
      case -4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
        directionKeys |= 1;
        // Every press or release that changes a mask also sets bit 0x10 of memory[65295].
        memory[65295] |= 0x10;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        directionKeys |= 2;
        memory[65295] |= 0x10;
        break;
      case -1:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
        directionKeys |= 4;
        memory[65295] |= 0x10;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        directionKeys |= 8;
        memory[65295] |= 0x10;
        break;
      case Canvas.KEY_POUND:
        buttonKeys |= 1;
        memory[65295] |= 0x10;
        break;
      case Canvas.KEY_NUM9:
        buttonKeys |= 2;
        memory[65295] |= 0x10;
        break;
      case Canvas.KEY_NUM7:
        buttonKeys |= 4;
        memory[65295] |= 0x10;
        break;
      case -5:
      case Canvas.KEY_STAR:
        buttonKeys |= 8;
        memory[65295] |= 0x10;
        break;
      case -6:
        pause();
        // 16 is tab 1 with both slot lists closed.
        frameCount = 16;
        // Resetting labels to "" makes drawSaveSlots read each slot again when the list is next
        // shown.
        saveSlots[0] = saveSlots[1] = saveSlots[2] = "";
        drawIntro();
        drawTabBar();
        ((GameCanvas)canvas).flushGraphics();
        clockMillis = System.currentTimeMillis() - lastTimeMillis;
        break;
      case -7:
        pause();
        // Opens the exit prompt with the right-hand option lit.
        frameCount = 1;
        drawIntro();
        drawConfirmExit();
        ((GameCanvas)canvas).flushGraphics();
        break;
      }
    } else {
      switch (keyCode) {
      case -6:
      case -7:
        resume();
        break;
      case -5:
        if (frameCount == 0) {
          canvas.checkLoaded();
        } else if (frameCount == 1) {
          resume();
          // Leaves without flushing, because resume() takes over the screen.
          break;
        } else {
          // The first confirm on a save or load tab opens the list at slot 1. Later confirms act
          // on the lit slot, converting it to a 0-based index.
          int tab = (frameCount & 0x00F0) >>> 4;
          if (tab == 1) {
            int slot = (frameCount & 0x0F00) >>> 8;
            if (slot == 0) {
              frameCount |= 0x0100;
              drawSaveSlots(0);
            } else {
              saveSlots[slot - 1] = saveToSlot(slot - 1);
              drawSaveSlots(slot - 1);
            }
          } else if (tab == 2) {
            int slot = (frameCount & 0xF000) >>> 12;
            if (slot == 0) {
              frameCount |= 0x1000;
              drawSaveSlots(0);
            } else {
              loadFromSlot(slot - 1, false);
              resume();
              break;
            }
          } else if (tab == 3) {
            drawKeypad();
          } else if (tab == 4) {
            drawAbout();
          }
          ((GameCanvas)canvas).flushGraphics();
        }
        break;
      case -3:
        if (frameCount == 1) {
          frameCount = 0;
          drawConfirmExit();
          ((GameCanvas)canvas).flushGraphics();
        } else if ((frameCount & 0x00F0) > 0x0010) {
          // Keeping only the low byte closes any open slot list. For example, 0x0120 becomes
          // 0x0010, which is tab 1 with the list closed.
          frameCount &= 0x00FF;
          frameCount -= 0x0010;
          drawIntro();
          drawTabBar();
          ((GameCanvas)canvas).flushGraphics();
        }
        break;
      case -4:
        if (frameCount == 0) {
          frameCount = 1;
          drawConfirmExit();
          ((GameCanvas)canvas).flushGraphics();
        } else if ((frameCount & 0x00F0) < 0x0040) {
          frameCount &= 0x00FF;
          frameCount += 0x0010;
          drawIntro();
          drawTabBar();
          ((GameCanvas)canvas).flushGraphics();
        }
        break;
      case -1:
        // The save cursor is checked before the load cursor. At most one of them is non-zero,
        // since changing tabs clears both.
        int slot = (frameCount & 0x0F00) >>> 8;
        if (slot > 1) {
          // The cursor is 1-based, so slot - 2 is the 0-based index of the slot above.
          drawSaveSlots(slot - 2);
          frameCount -= 0x0100;
          ((GameCanvas)canvas).flushGraphics();
        } else {
          slot = (frameCount & 0xF000) >>> 12;
          if (slot > 1) {
            drawSaveSlots(slot - 2);
            frameCount -= 0x1000;
            ((GameCanvas)canvas).flushGraphics();
          }
        }
        break;
      case -2:
        // slot is declared under case -1. This case shares the switch scope and assigns it before
        // use.
        slot = (frameCount & 0x0F00) >>> 8;
        // The cursor stops at 3. drawSaveSlots(slot) lights the 0-based index of the next slot
        // down.
        if (slot > 0 && slot < 3) {
          drawSaveSlots(slot);
          frameCount += 0x0100;
          ((GameCanvas)canvas).flushGraphics();
        } else {
          slot = (frameCount & 0xF000) >>> 12;
          if (slot > 0 && slot < 3) {
            drawSaveSlots(slot);
            frameCount += 0x1000;
            ((GameCanvas)canvas).flushGraphics();
          }
        }
      }
    }
  }

  /**
   * Releases are tracked whenever executing is set, regardless of paused, so a key let go while
   * the menu is open is still cleared from the mask.
   */
  public void keyReleased(int keyCode) {
    if (!executing) {
      return;
    }
    switch (keyCode) {
    case -4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
      // Each mask clears only the bit that keyPressed set for the same key.
      directionKeys &= 0x0E;
      memory[65295] |= 0x10;
      break;
    case -3:
    case Canvas.KEY_NUM4:
      directionKeys &= 0x0D;
      memory[65295] |= 0x10;
      break;
    case -1:
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM2:
      directionKeys &= 0x0B;
      memory[65295] |= 0x10;
      break;
    case -2:
    case Canvas.KEY_NUM8:
      directionKeys &= 0x07;
      memory[65295] |= 0x10;
      break;
    case Canvas.KEY_POUND:
      buttonKeys &= 0x0E;
      memory[65295] |= 0x10;
      break;
    case Canvas.KEY_NUM9:
      buttonKeys &= 0x0D;
      memory[65295] |= 0x10;
      break;
    case Canvas.KEY_NUM7:
      buttonKeys &= 0x0B;
      memory[65295] |= 0x10;
      break;
    case -5:
    case Canvas.KEY_STAR:
      buttonKeys &= 0x07;
      memory[65295] |= 0x10;
      break;
    }
  }

  private void drawIntro() {
    Font font = graphics.getFont();

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 216);
    graphics.drawImage(frameImage, (240 - frameImage.getWidth()) / 2, 50,
        Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0x7F7F7F);
    graphics.setColor(0x999999);
    graphics.drawString("请用方向和确定键操作", (240 - font
        .stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP
        | Graphics.LEFT);

    graphics.setColor(0x000000);
    // The black strip is drawn last so that the tab bar and exit prompt at y 218 sit on it.
    graphics.fillRect(0, 216, 240, 30);
  }

  private void drawTabBar() {
    int tab = (frameCount & 0x00F0) >>> 4;

    if (tab == 1) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 2) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 3) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 4) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);
  }

  private void drawConfirmExit() {
    Font font = graphics.getFont();

    // frameCount 0 lights the left option and 1 lights the right one.
    if (frameCount == 0) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0x7F7F7F);
    graphics.drawString("退出游戏？", (240 - font.stringWidth("退出游戏?")) / 2, 218,
        Graphics.TOP | Graphics.LEFT);

    if (frameCount == 1) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("否", 240 - font.stringWidth("否") - 10, 218,
        Graphics.TOP | Graphics.LEFT);
  }

  private void drawAbout() {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 186);
    graphics.setColor(0x000000);
    graphics.drawString("MGB", 5, 35, Graphics.TOP | Graphics.LEFT);
    // The version is the first four entries of FrameSteps.FRAME_STEPS joined with dots.
    graphics.drawString("版本："
        + FrameSteps.FRAME_STEPS[0] + "." + FrameSteps.FRAME_STEPS[1] + "."
        + FrameSteps.FRAME_STEPS[2] + "." + FrameSteps.FRAME_STEPS[3], 5, 60,
        Graphics.TOP | Graphics.LEFT);
    graphics.drawString("更多游戏下载请到", 5, 85, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("www.gamesite.example", 5, 115, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("MGB 让你在JAVA手机上", 5, 145, Graphics.TOP
        | Graphics.LEFT);
    graphics.drawString("享受专业级的GB游戏！", 5, 170, Graphics.TOP
        | Graphics.LEFT);
  }

  private void drawKeypad() {
    int originX = 75;
    int originY = 58;

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 186);
    graphics.setColor(0x7F7F7F);
    // Draws a 3-by-4 grid of 30-by-20 cells from (75, 78). For example, cell i = 4 holds "5" at x
    // 105, y 98.
    for (int i = 0; i < 12; i++) {
      graphics.drawRect(0 + originX + (i % 3) * 30, 20 + originY + (i / 3) * 20, 30,
          20);
    }
    graphics.setColor(0x000000);
    for (int i = 1; i < 10; i++) {
      graphics.drawString(i + "", originX + 10 + ((i - 1) % 3) * 30, 20 + originY
          + ((i - 1) / 3) * 20, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawString("*", originX + 10, originY + 80, Graphics.TOP
        | Graphics.LEFT);
    graphics.drawString("#", originX + 70, originY + 80, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 23, originX + 45, originY + 14);
    graphics.drawString("上", originX + 35, originY - 5, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 80 - 3, originX + 45, originY + 106);
    graphics.drawString("下", originX + 35, originY + 104, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 50, originX - 6, originY + 50);
    graphics.drawString("左", originX - 35, originY + 35, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 40, originX + 45, originY + 43);
    graphics.drawLine(originX + 75, originY + 40, originX + 75, originY + 43);
    graphics.drawLine(originX + 45, originY + 40, originX + 96, originY + 40);
    graphics.drawString("右", originX + 98, originY + 33, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 70, originX - 6, originY + 70);
    graphics.drawString("选择", originX - 55, originY + 55,
        Graphics.TOP | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 90, originX - 6, originY + 90);
    graphics.drawString("开始", originX - 55, originY + 80,
        Graphics.TOP | Graphics.LEFT);

    graphics.drawLine(originX + 87, originY + 70, originX + 96, originY + 70);
    graphics.drawString("A", originX + 98, originY + 60, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 87, originY + 90, originX + 96, originY + 90);
    graphics.drawString("B", originX + 98, originY + 80, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * slot is the 0-based index to highlight. Each row is 30 pixels apart, starting at y 35.
   */
  private void drawSaveSlots(int slot) {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 25, 240, 186);
    graphics.setColor(0x000000);
    graphics.fillRect(5, 35 + slot * 30, 230, 20);
    for (int i = 0; i < 3; i++) {
      if (i == slot) {
        graphics.setColor(0xFFFFFF);
      } else {
        graphics.setColor(0x999999);
      }
      // Labels are read lazily. One that is still "" after reading is shown as an empty slot,
      // numbered from 1.
      if (saveSlots[i] == "") {
        saveSlots[i] = loadFromSlot(i, true);
      }
      if (saveSlots[i] == "") {
        graphics.drawString("纪 录 " + (i + 1) + " (无)", 10, 34 + i * 30,
            Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawString(saveSlots[i], 10, 34 + i * 30, Graphics.TOP
            | Graphics.LEFT);
      }
    }
  }
}
