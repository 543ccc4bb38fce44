package unnamed;

import app.engine.HG;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
    public static int mode;
    private static int prevMode;
    public static int scrollX;
    public static int scrollY;
    private static int centerX;
    private static int centerY;
    private static int layoutMode;
    private static int lastMode;
    private static IntList bgLayer;
    private static IntList auxList;
    private static int actionMode;
    public static Hero selectedUnit;
    private static int[] choiceIndices;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int extraRows;
    private static int scrollOffset;
    private static int maxScroll;
    public static IntList itemList;
    private static IntList bufferC;
    private static int phase;
    private static int selectedIndex;
    private static int fullRowIndex;
    public static int frame;

    private static void drawItemList(Graphics paramGraphics) {
        if (selectedIndex != -1) {
            scrollOffset += (-scrollOffset + 26 * (selectedIndex - extraRows / 2)) / 2;
        }

        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        int i = 0;
        int j = panelWidth;
        int k = panelY;
        k += drawLeftCap(paramGraphics, panelX, k, j);
        int m = k;

        k += drawRightCap(paramGraphics, panelX, k, j);

        k += drawEndCap(paramGraphics, panelX, k, j);
        int i1 = k;
        if (extraRows == fullRowIndex) {
            k += drawRightCap(paramGraphics, panelX, k, j);
            k -= 13;
            for (int i3 = 1; i3 < extraRows; i3++)
                k += drawRightCap(paramGraphics, panelX, k, j);
        } else {
            for (int i2 = 0; i2 < extraRows; i2++)
                k += drawRightCap(paramGraphics, panelX, k, j);
        }
        int i2 = k;

        k += drawMiddle(paramGraphics, panelX, k, j);
        int n1 = k;
        int i3 = panelX;
        i3 += 10;
        Painter.saveClip(paramGraphics);

        paramGraphics.setClip(0, i1 - 1, Painter.screenWidth, i2 - i1 + 1);
        int i7 = scrollOffset / 26;
        int i4 = Math.min(i7 + extraRows + 1, itemList.size);

        for (int i5 = i7; i5 < i4; i5++) {
            int i6 = itemList.get(i5);
            int i8 = 0;
            int i9 = GameState.getEntry(i6);

            drawGrid3(paramGraphics, i3, i1 - scrollOffset + i5 * 26, i9, selectedIndex == i5, 2);
        }

        i3 += 54;
        int i5 = 0;
        int i6 = 0;
        int i8 = 0;

        for (int i9 = i7; i9 < i4; i9++) {
            int i15 = GameState.getEntry(itemList.get(i9));
            int i16 = GameState.getValue(i15) - GameState.getLowDelta(i15);
            int i17 = GameState.getValue(i15) + GameState.getHighDelta(i15);

            if (selectedIndex == i9) {
                i6 = GameState.getTypeBits(i15);
                i8 = GameState.getValue(i15);
                i5 = GameState.getBonus(i15);
                drawBar(paramGraphics, i3, i1 - scrollOffset + i9 * 26, i15, i16, i17, GameState.barStyle, true, panelWidth - (i3 - panelX) - 6);
                drawDivider(paramGraphics, panelX, i1 - scrollOffset + i9 * 26, panelWidth);
            } else {
                drawBar(paramGraphics, i3, i1 - scrollOffset + i9 * 26, i15, i16, i17, GameState.barStyle, false, panelWidth - (i3 - panelX) - 6);
            }
        }
        Painter.restoreClip(paramGraphics);
        drawTrack(paramGraphics, panelX + panelWidth, i1, i2 - i1, scrollOffset, maxScroll);

        int i9;
        if (panelWidth > 164) {
            drawGrid3(paramGraphics, panelX + panelWidth - 66 - 6, m, GameState.getEntry(1114112), false, 3);

            if (i5 != 0) {
                i9 = panelX + 10;
                drawSmallCell(paramGraphics, i9, m, i6 | i8, false);
                i9 += 26;
                Painter.drawFrame(paramGraphics, i9, m + 12, 151, 0);
                drawTripleCellAlt(paramGraphics, i9 + Painter.frameWidth(151) + 2, m, i6 | i5, false, 2);
            } else {
                i9 = panelX + 10;
                drawGridRow(paramGraphics, i9, m, false, 0);
                i9 += 26;
                Painter.drawFrame(paramGraphics, i9, m + 12, 151, 0);
                drawGridRow(paramGraphics, i9 + Painter.frameWidth(151) + 2, m, false, 2);
            }
        } else {
            drawGrid3(paramGraphics, panelX + panelWidth - 52 - 6, m, GameState.getEntry(1114112), false, 2);

            if (i5 != 0)
                drawTripleCellAlt(paramGraphics, panelX + 10, m, i6 | i5, false, 2);
            else {
                drawGridRow(paramGraphics, panelX + 10, m, false, 2);
            }

        }

        drawLabel(paramGraphics, panelX, panelY, panelWidth, 156);

        if (selectedUnit != null) {
            drawTicks(paramGraphics, panelX + panelWidth - 6, panelY, selectedUnit.rank, Tables.getMaxRank(selectedUnit.kind));
        }

        drawSlots(paramGraphics, n1);
    }

    private static void drawHeroDetail(Graphics paramGraphics) {
        int i = panelX;
        i += 10;
        int j = 0;
        int k = panelY;
        int m = phase == 1 && selectedIndex == 0 ? 1 : 0;
        int i2 = phase == 1 && selectedIndex == 1 ? 1 : 0;
        int i1 = k;
        int i4 = k + drawLeftCap(paramGraphics, panelX, k, panelWidth);
        int i3;
        int i5 = i3 = i4 + drawRightCap(paramGraphics, panelX, i4, panelWidth);

        if ((selectedUnit.getPrimaryCount() > 0) && (selectedUnit.getSecondaryCount() > 0)) {
            i5 += drawRightCap(paramGraphics, panelX, i5, panelWidth);
        }

        if (Tables.getCapacity(selectedUnit.kind, selectedUnit.rank) > 0) {
            i3 = i5 + drawEndCap(paramGraphics, panelX, i5, panelWidth);
            i5 = i3 + drawRightCap(paramGraphics, panelX, i3, panelWidth);
        }
        int i7 = i5 + drawMiddle(paramGraphics, panelX, i5, panelWidth);

        drawLabel(paramGraphics, panelX, i1, panelWidth, getSpriteIndex(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(paramGraphics, panelX + panelWidth - 6, i1, selectedUnit.rank, Tables.getMaxRank(selectedUnit.kind));
        }

        drawSmallCell(paramGraphics, i, i4, 0x120000 | selectedUnit.getPoints(), m != 0);
        i += 26;

        int i8 = panelWidth - (i - panelX) - 6;
        drawBarTicks(paramGraphics, i, i4, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), m != 0, i8);
        int i9;
        int i10;
        int i11;
        if ((selectedUnit.getPrimaryCount() > 0) && (selectedUnit.getSecondaryCount() > 0)) {
            i9 = GameState.getTypeBits(selectedUnit.getFirstEntry()) | selectedUnit.getFirstValue();
            i10 = GameState.getTypeBits(selectedUnit.getSecondEntry()) | selectedUnit.getSecondValue();
            i11 = panelX + 10;
            drawSmallCell(paramGraphics, i11, i3, i9 | 0x1, i2 != 0);
            i11 += 26;
            int i13 = panelWidth - (i11 - panelX) - 6 - 24 - 2;
            int i14 = selectedUnit.getPoints();
            int i15 = i3 + 3;

            // Segmented bar: filled part in the first entry's colour, rest in the second's
            int i16 = Math.min(GameState.getValue(i9), i14);
            int i17 = i16 > 0 ? GameState.typeColors[GameState.getTypeBits(i9) >> 16] : 96;
            int i18 = GameState.typeColors[GameState.getTypeBits(i10) >> 16];
            Painter.drawBarBox(paramGraphics, i11, i15, i13, i2 != 0 ? 95 : 94);
            i13 -= 4;
            if (i16 == i14) {
                fillBar(paramGraphics, i11, i15, i13, i17);
                for (int i19 = 1; i19 < i16; i19++) {
                    Painter.drawFrame(paramGraphics, i11 + i19 * (i13 / i16), i15, i17, 16476);
                }
            } else if (i16 > 0) {
                int i19 = i16 * i13 / i14 / i16 * i16;
                fillBar(paramGraphics, i11, i15, i19, i17);
                for (int i20 = 1; i20 < i16; i20++) {
                    Painter.drawFrame(paramGraphics, i11 + i20 * (i19 / i16), i15, i17, 16476);
                }
                if (i13 - i19 - 2 > 0) {
                    fillBar(paramGraphics, i11 + i19 + 2, i15, i13 - i19 - 2, i18);
                }
                for (int i20 = 1; i20 < i14 - i16; i20++) {
                    Painter.drawFrame(paramGraphics, i11 + i19 + i20 * (i13 / i14), i15, i18, 16476);
                }
            } else {
                fillBar(paramGraphics, i11, i15, i13, i18);
                for (int i19 = 1; i19 < i14; i19++) {
                    Painter.drawFrame(paramGraphics, i11 + i19 * (i13 / i14), i15, i18, 16476);
                }
            }
            drawSmallCell(paramGraphics, panelX + panelWidth - 24 - 6, i3, i10 | 0x1, i2 != 0);
        }

        if (Tables.getCapacity(selectedUnit.kind, selectedUnit.rank) > 0) {
            i9 = panelX + 10;
            drawSmallCell(paramGraphics, i9, i3, selectedUnit.getCapEntry(), false);
            i9 += 26;
            i10 = panelWidth - (i9 - panelX) - 6;
            drawBarTicks(paramGraphics, i9, i3, selectedUnit.getCapEntry(),
                    Tables.getCapacity(selectedUnit.kind, selectedUnit.rank), false, i10);
        }

        drawSlots(paramGraphics, i7);

        if (phase == 1) {
            if (selectedIndex == 0) {
                drawDivider(paramGraphics, panelX, i4, panelWidth);
            } else {
                drawDivider(paramGraphics, panelX, i3, panelWidth);
            }
        }
    }

    private static void drawHeroStats(Graphics paramGraphics) {
        int i = panelX;
        i += 10;
        int j = 0;
        int k = panelY;
        int m = phase == 1 && selectedIndex == 0 ? 1 : 0;
        int i1 = k;
        int i3 = k + drawLeftCap(paramGraphics, panelX, k, panelWidth);
        int i2 = i3 + drawRightCap(paramGraphics, panelX, i3, panelWidth);
        int i4 = i2 + drawEndCap(paramGraphics, panelX, i2, panelWidth);
        int i6 = i4 + drawRightCap(paramGraphics, panelX, i4, panelWidth);
        int i8 = i6 + drawMiddle(paramGraphics, panelX, i6, panelWidth);

        drawLabel(paramGraphics, panelX, i1, panelWidth, getSpriteIndex(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(paramGraphics, panelX + panelWidth - 6, i1, selectedUnit.rank, Tables.getMaxRank(selectedUnit.kind));
        }

        drawSmallCell(paramGraphics, i, i3, 0x120000 | selectedUnit.getPoints(), m != 0);
        i += 26;

        int i9 = panelWidth - (i - panelX) - 6;
        drawBarTicks(paramGraphics, i, i3, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), m != 0, i9);

        int i10 = selectedUnit.capacity - selectedUnit.used;
        int i11 = panelX + 10;
        drawSmallCell(paramGraphics, i11, i4, 0xf0000 | i10, false);
        i11 += 26;

        int i12 = Roster.members.size() >= 10 ? 2 : 1;
        int i13 = panelWidth - (i11 - panelX) - 6 - 24 - i12 * 14 - 2;

        drawValueBar(paramGraphics, i11, i4, 0xf0000 | i10, selectedUnit.capacity, false, i13);
        int i14 = panelX + panelWidth - 6 - 24 - i12 * 14;

        drawGridCells(paramGraphics, i14, i4, 0x120000 | Roster.members.size(), false, i12, 16, false);
        drawSlots(paramGraphics, i8);

        if ((phase == 1) && (selectedIndex == 0))
            drawDivider(paramGraphics, panelX, i3, panelWidth);
    }

    private static void drawHeroRank(Graphics paramGraphics) {
        int i = panelX;
        i += 10;
        int j = 0;
        int k = panelY;
        int m = phase == 1 && selectedIndex == 0 ? 1 : 0;
        int i1 = phase == 1 && selectedIndex == 1 ? 1 : 0;
        int i3 = k + drawLeftCap(paramGraphics, panelX, k, panelWidth);
        int i5 = i3 + drawRightCap(paramGraphics, panelX, i3, panelWidth);
        int i2 = i5 + drawRightCap(paramGraphics, panelX, i5, panelWidth);
        int i6 = i2 + drawEndCap(paramGraphics, panelX, i2, panelWidth);
        int i7 = i6 + drawRightCap(paramGraphics, panelX, i6, panelWidth);
        int i9 = i7 + drawMiddle(paramGraphics, panelX, i7, panelWidth);

        drawLabel(paramGraphics, panelX, panelY, panelWidth, 48);

        drawSmallCell(paramGraphics, i, i3, 0xc0000 | (selectedUnit.ratings != null ? selectedUnit.ratings.getTopRating() : 0), m != 0);
        i += 26;

        int i10 = panelWidth - (i - panelX) - 6;
        drawBarTicks(paramGraphics, i, i3, 0xc0000 | (selectedUnit.ratings != null ? selectedUnit.ratings.getTopRating() : 0), 5, m != 0, i10);

        int i11 = panelX + 10;
        drawSmallCell(paramGraphics, i11, i5, 0xd0000 | (selectedUnit.ratings != null ? selectedUnit.ratings.getMiddleRating() : 0), i1 != 0);
        i11 += 26;

        int i12 = panelWidth - (i11 - panelX) - 6;
        drawBarTicks(paramGraphics, i11, i5, 0xd0000 | (selectedUnit.ratings != null ? selectedUnit.ratings.getMiddleRating() : 0), 5, i1 != 0, i12);

        int i13 = panelX + panelWidth - 24 - 6;
        drawSmallCell(paramGraphics, i13, i6, 0x130000 | (selectedUnit.ratings != null ? selectedUnit.ratings.getBottomRating() : 0), false);

        int i14 = panelX + 10;
        int i15 = panelWidth - 42;

        int i16 = selectedUnit.ratings != null ? selectedUnit.ratings.getBottomRating() : 0;
        int i17 = 0x130000 | i16;
        int i18 = i6 + 3;

        // Five-segment bar, filled from the right
        int i19 = Math.min(GameState.getValue(i17), 5);
        int i20 = GameState.typeColors[GameState.getTypeBits(i17) >> 16];
        Painter.drawBarBox(paramGraphics, i14, i18, i15, 94);
        i15 -= 4;
        if (i19 == 5) {
            fillBar(paramGraphics, i14, i18, i15, i20);
            for (int i21 = 1; i21 < i19; i21++) {
                Painter.drawFrame(paramGraphics, i14 + i21 * (i15 / i19), i18, i20, 16476);
            }
        } else if (i19 > 0) {
            int i21 = i19 * i15 / 5 / i19 * i19;
            fillBar(paramGraphics, i14 + (i15 - i21), i18, i21, i20);
            for (int i22 = 1; i22 < i19; i22++) {
                Painter.drawFrame(paramGraphics, i14 + (i15 - i21) + i22 * (i21 / i19), i18, i20, 16476);
            }
            if (i15 - i21 - 2 > 0) {
                fillBar(paramGraphics, i14, i18, i15 - i21 - 2, 96);
            }
            for (int i22 = 1; i22 < 5 - i19; i22++) {
                Painter.drawFrame(paramGraphics, i14 + i22 * (i15 / 5), i18, 96, 16476);
            }
        } else {
            fillBar(paramGraphics, i14, i18, i15, 96);
            for (int i21 = 1; i21 < 5; i21++) {
                Painter.drawFrame(paramGraphics, i14 + i21 * (i15 / 5), i18, 96, 16476);
            }
        }

        drawSlots(paramGraphics, i9);

        if (phase == 1) {
            if (selectedIndex == 0) {
                drawDivider(paramGraphics, panelX, i3, panelWidth);
            } else {
                drawDivider(paramGraphics, panelX, i5, panelWidth);
            }
        }
    }

    private static void drawEquipment(Graphics paramGraphics) {
        int i = panelX;
        i += 10;
        int j = 0;
        int k = panelY;
        int m = phase == 1 && selectedIndex == 0 ? 1 : 0;
        int i1 = k;
        int i2 = k + drawLeftCap(paramGraphics, panelX, k, panelWidth);
        int i3 = i2 + drawRightCap(paramGraphics, panelX, i2, panelWidth);

        int i5;
        int i4 = i3 + drawEndCap(paramGraphics, panelX, i3, panelWidth);
        int i6 = i4 + drawRightCap(paramGraphics, panelX, i4, panelWidth);
        int i7 = i6 + drawMiddle(paramGraphics, panelX, i6, panelWidth);
        drawLabel(paramGraphics, panelX, i1, panelWidth, getSpriteIndex(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(paramGraphics, panelX + panelWidth - 6, i1, selectedUnit.rank, Tables.getMaxRank(selectedUnit.kind));
        }

        drawSmallCell(paramGraphics, i, i2, 0x120000 | selectedUnit.getPoints(), m != 0);
        i += 26;

        int i8 = panelWidth - (i - panelX) - 6;
        drawBarTicks(paramGraphics, i, i2, 0x120000 | selectedUnit.getPoints(), selectedUnit.getMaxPoints(), m != 0, i8);

        int i9 = panelX + 10;
        drawSmallCell(paramGraphics, i9, i4, 0xe0000 | GameState.experience, false);
        i9 += 26;

        int i10 = Roster.members.size() >= 10 ? 2 : 1;
        int i11 = panelWidth - (i9 - panelX) - 6 - 24 - i10 * 14 - 2;

        i5 = Math.min(Tables.levelThresholds.length - 1, GameState.level);

        drawValueBar(paramGraphics, i9, i4, 0xe0000 | GameState.experience, Tables.levelThresholds[i5], false, i11);
        i5 = Math.min(Tables.levelThresholds.length, GameState.level);

        int i12 = panelX + panelWidth - 6 - 24 - i10 * 14;
        drawGridCells(paramGraphics, i12, i4, 0xe0000 | i5, false, i10, -1, false);
        drawSlots(paramGraphics, i7);

        if ((phase == 1) && (selectedIndex == 0))
            drawDivider(paramGraphics, panelX, i2, panelWidth);
    }

    private static void drawPortrait(Graphics paramGraphics) {
        int i = panelX;
        i += 10;
        int j = panelY;
        int k = panelWidth;
        int m = j + drawLeftCap(paramGraphics, panelX, j, k);
        int n = m + drawRightCap(paramGraphics, panelX, m, k);
        int i1 = n + drawMiddle(paramGraphics, panelX, n, k);

        drawLabel(paramGraphics, panelX, j, k, getSpriteIndex(selectedUnit.kind));

        if (selectedUnit != null) {
            drawTicks(paramGraphics, panelX + panelWidth - 6, j, selectedUnit.rank, Tables.getMaxRank(selectedUnit.kind));
        }

        drawGrid3(paramGraphics, i, m, 0x120000 | Tables.rankValues[selectedUnit.rank], false, 2);
        i += 54;

        drawGrid3(paramGraphics, i, m, 0x140000 | selectedUnit.getMaxPoints(), false, 2);

        drawSlots(paramGraphics, i1);
    }

    private static void drawCursorIcon(Graphics graphics) {
        switch (actionMode) {
            case 1:
                Painter.drawFrame(graphics, centerX, centerY, 165, 16542);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16526);
                }
                break;

            case 2:
                Painter.drawFrame(graphics, centerX, centerY, 165, GameState.isAltState() ? 16545 : 16544);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16529);
                }
                break;

            case 3:
                Painter.drawFrame(graphics, centerX, centerY, 165, 16543);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16528);
                    return;
                }
                break;

            case 4:
                Painter.drawFrame(graphics, centerX, centerY, 165, 16546);

                if ((HG.timeMs / 100) % 2 == 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16527);
                    return;
                }
                break;

            default:
                drawHeader(graphics, centerX, centerY);

                if (GameState.enabled && bgLayer.size > 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 165, 16542);
                }

                if (Hero.current != null) {
                    Painter.drawFrame(graphics, centerX, centerY, 165, 16546);
                    Painter.drawFrame(graphics, centerX, centerY, 165, GameState.isAltState() ? 16545 : 16544);
                    Painter.drawFrame(graphics, centerX, centerY, 165, 16543);
                }

                if (GameState.enabled && bgLayer.size > 0) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16526);
                }

                if (Hero.current != null) {
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16527);
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16528);
                    Painter.drawFrame(graphics, centerX, centerY, 164, 16529);
                }

                Painter.drawFrame(graphics, centerX, centerY, 167, 16551);
                break;
        }
    }

    private static void drawCursorMode(Graphics graphics) {
        switch (mode) {
            case 4:
            case 6:
                Painter.drawFrame(graphics, centerX, centerY, 167, 16552);
                return;

            default:
                Painter.drawFrame(graphics, centerX, centerY, 167, 16551);
                break;
        }
    }
}
