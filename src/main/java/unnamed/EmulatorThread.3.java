package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class EmulatorThread implements Runnable {
    private Image frameImage;    
    private Image bufferImage;    
    private Image iconRight;
    private static String storePrefix;
    private static byte[] memory;
    private static int   romSize;
    private static int[] palette;    
    private static int[][] paletteTable;
    private static int[] grayLevels;
    private static int[] spriteTable;
    private static int[] frameBuffer;    
    private static int[] pixelBuffer;
    private static int[] lineTable;    
    private static int cachedPaletteA;
    private static int cachedPaletteB;
    private static int divider;
    private static boolean[] dirtyTiles;
    private static byte[] tileBuffer;
    private static int directionKeys;    
    private static SplashCanvas canvas;
    private Graphics graphics;

    // Renders one scanline; output is scaled 1.5x into a 240-pixel-wide frame buffer.
    private static void drawLayers(int scanline) {
        int control = memory[0xff40] & 0xff;
        // Bit 7 of the control byte clear means nothing is drawn for this line.
        if (control < 0x80) return;
        if ((control & 0x01) > 0) {
            int scrollX = memory[0xff43] & 0xff;
            int scrollY = (memory[0xff42] & 0xff) + scanline;
            if (scrollY >= 256) scrollY -= 256;
            int tileRow = scrollY >>> 3;

            // The strip is rebuilt only when the tile row changes, and cachedPaletteA stores that
            // row.
            if (tileRow != cachedPaletteA) {
                int mapBase = ((control & 0x08) == 0) ? 0x9800 : 0x9C00;
                cachedPaletteA = tileRow;
                int signed = ((control & 0x10) == 0) ? 1 : 0;
                int rowStart = tileRow * 32;
                int mapAddr = rowStart + (scrollX >>> 3);
                rowStart += 32;

                // 21 tiles are decoded, one more than the 20 visible, so a fine horizontal scroll
                // still has pixels to fill the right edge. Each tile takes 12 entries, giving 252
                // entries per row across 8 rows, which is 2016 in total.
                for (int col = 0; col < 21; col++) {
                    int tile = memory[mapBase + (mapAddr++)] & 0xff;
                    // In this mode indices 0 to 127 map to tiles 256 to 383. This is why every
                    // tile array holds 384 entries.
                    if (signed != 0 && tile < 128) tile += 256;
                    decodeTile(tile);
                    int spriteOffset = tile * 96;
                    int dst = col * 12;
                    for (int line = 0; line < 8; line++) {
                        System.arraycopy(spriteTable, spriteOffset + line * 12, pixelBuffer, dst, 12);
                        dst += 252;
                    }
                    // Wraps back to the start of the same map row, so scrolling past column 31
                    // continues at column 0.
                    if (mapAddr == rowStart) mapAddr -= 32;
                }
            }

            // Output rows use the same 1.5x mapping as columns: scanline 0 starts at row 0, 1 at
            // row 2, 2 at row 3, 3 at row 5. Even scanlines are also written to the following row,
            // so 144 lines fill the 216 rows of frameBuffer.
            int rowIndex = scanline + ((scanline + 1) >>> 1);
            int cropX = scrollX & 7;
            // A fine scroll of 7 becomes an offset of 11. Copying 240 entries from offset 11 ends
            // at 251, which stays within the 252-entry row.
            int cropOffset = cropX + ((cropX + 1) >>> 1);
            System.arraycopy(pixelBuffer, cropOffset + (scrollY & 7) * 252, frameBuffer, rowIndex * 240, 240);
            if ((scanline & 1) == 0) {
                System.arraycopy(pixelBuffer, cropOffset + (scrollY & 7) * 252, frameBuffer, (rowIndex + 1) * 240, 240);
            }
        }

        if ((control & 0x20) > 0) {
            int spriteX = (memory[0xff4b] & 0xff) - 7;
            int spriteY = scanline - (memory[0xff4a] & 0xff);
            if (spriteY >= 0 && spriteX < 160) {
                int tileRow = spriteY >>> 3;
                if (tileRow != cachedPaletteB) {
                    int mapBase = ((control & 0x40) == 0) ? 0x9800 : 0x9C00;
                    cachedPaletteB = tileRow;
                    int signed = ((control & 0x10) == 0) ? 1 : 0;
                    int rowStart = tileRow * 32;
                    int mapAddr = rowStart;
                    rowStart += 32;

                    for (int col = 0; col < 21; col++) {
                        int tile = memory[mapBase + (mapAddr++)] & 0xff;
                        if (signed != 0 && tile < 128) tile += 256;
                        decodeTile(tile);
                        int spriteOffset = tile * 96;
                        int dst = col * 12;
                        for (int line = 0; line < 8; line++) {
                            System.arraycopy(spriteTable, spriteOffset + line * 12, lineTable, dst, 12);
                            dst += 252;
                        }
                        if (mapAddr == rowStart) mapAddr -= 32;
                    }
                }

                int rowIndex = scanline + ((scanline + 1) >>> 1);
                if (spriteX < 0) {
                    // When spriteX is negative, the hidden left columns are skipped in the source
                    // instead of the destination.
                    int hiddenX = -spriteX;
                    int hiddenOffset = hiddenX + ((hiddenX + 1) >>> 1);
                    System.arraycopy(lineTable, (spriteY & 7) * 252 + hiddenOffset, frameBuffer, rowIndex * 240, 240);
                    if ((scanline & 1) == 0) {
                        System.arraycopy(lineTable, (spriteY & 7) * 252 + hiddenOffset, frameBuffer, (rowIndex + 1) * 240, 240);
                    }
                } else {
                    // spriteX 159 gives a shift of 239, so at least one entry is always copied.
                    int shiftX = spriteX + ((spriteX + 1) >>> 1);
                    System.arraycopy(lineTable, (spriteY & 7) * 252, frameBuffer, rowIndex * 240 + shiftX, 240 - shiftX);
                    if ((scanline & 1) == 0) {
                        System.arraycopy(lineTable, (spriteY & 7) * 252, frameBuffer, (rowIndex + 1) * 240 + shiftX, 240 - shiftX);
                    }
                }
            }
        }

        if ((control & 0x02) > 0) {
            for (int entry = 0; entry < 40; entry++) {
                int addr = 0xfe00 + entry * 4;
                int spriteY = memory[addr] & 0xff;
                // Entry Y is stored 16 higher than the top row, so this keeps entries whose rows
                // may cross this scanline.
                if (spriteY >= scanline && spriteY < scanline + 16) {
                    int spriteX = memory[addr + 1] & 0xff;
                    if (spriteX > 0 && spriteX < 168) {
                        byte attributes = memory[addr + 3];
                        int flipped = (attributes & 0x40) > 0 ? 1 : 0;
                        int spriteIndex = memory[addr + 2] & 0xff;
                        if ((control & 0x04) > 0) {
                            // With vertical flip the odd tile goes on top, so the two halves of a
                            // tall sprite swap places.
                            if (flipped != 0) {
                                drawSpriteCell(spriteIndex | 1, spriteX, spriteY, attributes);
                                drawSpriteCell(spriteIndex & 0xfe, spriteX, spriteY + 8, attributes);
                            } else {
                                drawSpriteCell(spriteIndex | 1, spriteX, spriteY + 8, attributes);
                                drawSpriteCell(spriteIndex & 0xfe, spriteX, spriteY, attributes);
                            }
                        } else {
                            drawSpriteCell(spriteIndex, spriteX, spriteY, attributes);
                        }
                    }
                }
            }
        }
    }

    private static void drawSpriteCell(int spriteIndex, int x, int y, int attributes) {
        int paletteSelect = (attributes >>> 4) & 1;
        int flipX = (attributes & 0x20) > 0 ? 1 : 0;
        int flipY = (attributes & 0x40) > 0 ? 1 : 0;
        int background = (attributes < 0) ? 1 : 0;
        int addr = 0x8000 + spriteIndex * 16;
        y -= 16;
        x -= 8;

        for (int part = 0; part < 8; part++) {
            int row = y + ((flipY != 0) ? 7 - part : part);
            // Only the row matching memory[0xff44] is drawn, and the break after it ends the loop.
            // Skipped rows still advance addr by their 2 bytes.
            if (row != (memory[0xff44] & 0xff)) {
                addr += 2;
                continue;
            }

            int plane0 = memory[addr];
            int plane1 = memory[addr + 1];
            int rowCopy = row;
            int frameRow = (row + ((row + 1) >>> 1)) * 240;

            for (int bit = 7; bit >= 0; bit--) {
                // Planes shift right each step, so the lowest bit becomes the rightmost pixel
                // unless flipX is set.
                int px = x + ((flipX != 0) ? 7 - bit : bit);
                if (px < 0 || px >= 160) {
                    plane0 >>>= 1;
                    plane1 >>>= 1;
                    continue;
                }

                int pxCopy = px;
                int pixelIndex = px + ((px + 1) >>> 1);
                // Sprites behind the background only show over color 0
                if (background != 0 && frameBuffer[frameRow + pixelIndex] != palette[0]) {
                    plane0 >>>= 1;
                    plane1 >>>= 1;
                    continue;
                }

                // Color 0 is transparent and is never written.
                if ((plane0 & 1) == 1 || (plane1 & 1) == 1) {
                    int colorValue = paletteTable[paletteSelect][(plane0 & 1) + ((plane1 & 1) << 1)];
                    frameBuffer[frameRow + pixelIndex] = colorValue;
                    // Even columns and even rows cover two output cells, which matches the 1.5x
                    // layout.
                    if ((pxCopy & 1) == 0) {
                        frameBuffer[frameRow + pixelIndex + 1] = colorValue;
                    }
                    if ((rowCopy & 1) == 0) {
                        frameBuffer[frameRow + 240 + pixelIndex] = colorValue;
                        if ((pxCopy & 1) == 0) {
                            frameBuffer[frameRow + 240 + pixelIndex + 1] = colorValue;
                        }
                    }
                }

                plane0 >>>= 1;
                plane1 >>>= 1;
            }
            break;
        }
    }

    private static void decodeTile(int tile) {
        int bits0 = 0;
        int bits1 = 0;
        // Each 2-bit field of the byte at 0xff47 picks a gray level, starting with the low bits
        // for color 0.
        if (divider != memory[0xff47]) {
            bits0 = memory[0xff47];
            divider = bits0;
            for (int i = 0; i < 4; i++) {
                palette[i] = grayLevels[bits0 & 3];
                bits0 >>>= 2;
            }
        }

        // tileBuffer keeps the palette byte each tile was decoded with. A mismatch forces a
        // re-decode so cached colors follow palette changes.
        if (tileBuffer[tile] != divider) {
            tileBuffer[tile] = memory[0xff47];
            dirtyTiles[tile] = true;
        }

        if (!dirtyTiles[tile]) return;

        int addr = 0x8000 + (tile << 4);
        int base = tile * 96;
        int out = 0;
        for (int bit = 0; bit < 64; bit++) {
            if ((bit & 7) == 0) {
                bits0 = memory[addr];
                bits1 = memory[addr + 1];
                addr += 2;
            }

            int color = palette[((bits0 & 0x80) >>> 7) + ((bits1 & 0x80) >>> 6)];
            spriteTable[base + (out++)] = color;
            // Even pixels are stored twice, so each 8-pixel row becomes 12 entries and a tile
            // becomes 96.
            if ((bit & 1) == 0) {
                spriteTable[base + (out++)] = color;
            }

            bits0 <<= 1;
            bits1 <<= 1;
        }

        dirtyTiles[tile] = false;
    }

    private void releaseBuffers2() {
          // The render methods must not run after this until allocateBuffers is called again.
          palette = null;
          paletteTable = null;
          grayLevels = null;
          spriteTable = null;
          frameBuffer = null;
          pixelBuffer = null;
          lineTable = null;
          dirtyTiles = null;
          tileBuffer = null;
    }
    

    private void allocateBuffers() {
        palette = new int[4];
        paletteTable = new int[2][4];
        grayLevels = new int[4];
        for (int i = 0; i < 4; i++)
            grayLevels[i] = (3 - i) * 85 * 65793;
        // 384 tiles at 96 entries each; frameBuffer is 216 rows of 240.
        spriteTable = new int[36864];
        frameBuffer = new int[51840];
	pixelBuffer = new int[2016];
        lineTable = new int[2016];
        dirtyTiles = new boolean[384];
        tileBuffer = new byte[384];
        for (int i = 0; i < 384; i++) {
            dirtyTiles[i] = false;
            tileBuffer[i] = 0;
        }

    }

    private void drawSplashScreen() {
        storePrefix = "";    
        // Reads at most 16 bytes from offsets 308 to 323 and stops at the first zero byte.
        for (int idx = 308; idx <= 323 && memory[idx] != 0; idx++) {
            storePrefix = new StringBuffer().append(storePrefix).append((char)memory[idx]).toString();
        }

        graphics.setColor(0x323232);    
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);    
        graphics.drawString(storePrefix, 10, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(0x666666);    
        for (int i = 0; i < 70; i++) {  
            graphics.drawLine(0, 250 + i, 240, 250 + i);
            // Each line is darker by 1 per channel, and the first two lines share 0x666666.
            graphics.setColor(0x666666 - i * 0x010101);    
        }        
        graphics.drawImage(bufferImage, 0, 300, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(iconRight, 200, 300, Graphics.TOP|Graphics.LEFT);
        
        graphics.setColor(0x7F7F7F);    
        String url = "www.maker.example";
        graphics.drawString(url, (240 - graphics.getFont().stringWidth(url)) / 2, 295, Graphics.TOP|Graphics.LEFT);
        ((GameCanvas) canvas).flushGraphics();        
        // Later drawing is clipped to the area below the 30-pixel title band.
        graphics.setClip(0 , 30, 240, 290);
        
        ((GameCanvas) canvas).flushGraphics();             
     }

    private void drawStartScreen() {        
        try {
            frameImage = Image.createImage("/b");            
            bufferImage = Image.createImage("/m1");            
            iconRight = Image.createImage("/m2");      
        } catch (IOException e){}    
                
        int baseY = 160;
        graphics.setColor(0x323232);    // 绘制背景
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect( 10, 5,  220, 310, 20, 20); 
        graphics.setColor(0xcccccc);
        graphics.fillRect(20, 30, 200, baseY + 10);
        graphics.drawArc(20, baseY + 50, 70, 70, 0, 360);
        graphics.fillRect(23, baseY + 73, 64, 22);
        graphics.fillRect(44, baseY + 54, 22, 64);            
            
        graphics.fillArc(185, baseY + 65, 25, 25, 0, 360);
        graphics.fillArc(150, baseY + 65, 25, 25, 0, 360);
        graphics.fillArc(95, 290, 15, 15, 0, 360);        
        graphics.fillArc(138, 290, 15, 15, 0, 360);        
        graphics.drawImage(frameImage, (240 - frameImage.getWidth()) / 2, 50, Graphics.TOP|Graphics.LEFT);
        ((GameCanvas) canvas).flushGraphics();
    }

    private void drawLoadingBar(int progress) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_SMALL));
        int baseY = 160;
        graphics.drawString("正在加载游戏...", 22, baseY - 18, Graphics.TOP|Graphics.LEFT);        
        // 绘制进度条边框
        graphics.drawRect(25, baseY, 190, 15);
        if (progress > 0) {
            // 绘制渐变色进度条
            for (int i = 0; i < 5; i++) {
                // The middle strip is black and the outer strips are 0xCCCCCC, which gives a
                // shaded bar.
                graphics.setColor(Math.abs(i - 2) * 0x666666);    
                // A progress equal to romSize gives the full 185-pixel width. romSize must be
                // nonzero whenever progress is positive.
                graphics.fillRect(27, baseY + 3 + i * 2, progress * 185 / romSize, 2);
            }
        }
        ((GameCanvas) canvas).flushGraphics();
        
        
    }
}
