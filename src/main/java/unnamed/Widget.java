/*
 * Builds a tree of UI nodes from resource tables, sizes and places them with several layout modes,
 * and draws them on a Canvas2, including a scrollable list with arrow glyphs. load reads
 * attributes and recurses into child nodes, then layoutIn refreshes visibility from the screen and
 * runs measure, which uses layout for each node's own content and measureLinear to place
 * containers' children. draw walks the same tree; containers clip and shift their children by the
 * scroll offset, and findAt removes the same offset when hit testing. All nodes share the static
 * arrow glyph heights, which are read when measuring, setting the scroll range, clamping the
 * scroll, drawing and hit testing, so they must stay the same between layout and use. stateFlags
 * holds the visibility, selection, enabled, scroll and border bits that tie these paths together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Widget {
    /**
     * Pre-incremented in the constructor, so the first id is 1 and 0 is free to mean "no parent"
     * in parentId.
     */
    private static int idCounter = 0;
    private int id;
    private int node;
    private int tag;
    private int viewId;
    private int layoutType;
    private int font;
    private int resId;
    private int textId;
    private int sizeMode;
    private int gravity;
    /**
     * Anchor bits passed to image and text drawing; in overlap layout, a sibling's bits here also
     * set which way a later overlapping child is pushed.
     */
    private int drawFlags;
    private int paddingX;
    private int paddingY;
    private int width;
    private int height;
    private int backColor;
    /**
     * 0 means the screen does not manage this bit and the flag is left as it is; any other value
     * is passed to the screen's isActionEnabled.
     */
    private int enabledKey;
    private int visibleKey;
    /**
     * Bit 1 marks the node that takes a value from propagateTextId and bit 2 the one that takes a
     * value from propagateResId; values 0 and 1 also select the text branch of flow mode 3.
     */
    private int contentFlags;
    /**
     * Bits 1, 2, 4 and 8 copy the parent's left, top, right and bottom edge; with bit 16 set, the
     * copy waits until the parent's bounds are final.
     */
    private int anchorFlags;
    /**
     * 1 gives the child an alternating row fill and 2 a divider line, both drawn by the parent
     * container.
     */
    private int markerType;
    /**
     * Bits: 1 shown and 2 hidden (from the screen), 4 hidden by setVisible, 8 selectable, 16
     * bordered, 32 enabled, 64 scrollable, 128 background fill, 256 scroll locked, 512 clipped.
     */
    private int stateFlags;
    private int borderSize;
    private int offsetX;
    private int offsetY;
    private Bounds bounds;
    private Bounds viewport;
    private Point anchor;
    private int scaleMode;
    /**
     * scrollTo writes the clamped value into scrollLimit and copies it here, so both hold the same
     * offset; the four scroll points exist only once the node has been loaded as scrollable.
     */
    private Point scrollPos;
    private Point scrollLimit;
    private Point dragStart;
    private Point dragScroll;
    private int clickAction;
    private int focusAction;
    private int blurAction;
    private int selectedIndex;
    /**
     * 0 when detached or a root; attachChild and removeChild keep this and index in step with the
     * parent's array.
     */
    private int parentId;
    private int index;
    private Widget[] children;
    /**
     * Wrap positions made by TextMetrics.wrap during layout and passed back to drawWrappedText, so
     * text drawn before layout has none.
     */
    private short[] lineEnds;
    /**
     * Marquee counter: each draw adds 4200, and while it is at or below 180000 the text holds
     * still; after that the shift in pixels is (offset − 180000) >> 10, so 210000 gives 29 px.
     */
    private int slideOffset;
    /**
     * -1 means no arrow; each height below is updated only when its glyph is non-negative, so
     * passing -1 leaves the earlier height in place.
     */
    private static int upArrowGlyph = -1;
    private static int downArrowGlyph = -1;
    private static int upArrowHeight;
    private static int downArrowHeight;
    private boolean dirty;

    /**
     * Store the arrow glyphs for every widget and cache their heights, which layout reserves above
     * and below each scrollable list.
     */
    public static void setArrowGlyphs(final int upArrowGlyph, final int downArrowGlyph) {
        Widget.upArrowGlyph = upArrowGlyph;
        Widget.downArrowGlyph = downArrowGlyph;
        if (Widget.upArrowGlyph >= 0) {
            Widget.upArrowHeight = Resources.getHeight(Widget.upArrowGlyph);
        }
        if (Widget.downArrowGlyph >= 0) {
            Widget.downArrowHeight = Resources.getHeight(Widget.downArrowGlyph);
        }
    }

    /**
     * tag -1 marks an untagged node; the keys default to 2, which is non-zero, so the screen is
     * asked about visibility and enablement unless loaded data says otherwise.
     */
    public Widget() {
        this.tag = -1;
        this.enabledKey = 2;
        this.visibleKey = 2;
        this.selectedIndex = -1;
        this.id = ++idCounter;
        this.bounds = new Bounds();
    }

    /**
     * Attribute 4 of the tree node points to the view record. Children are reached by the
     * first-child link (field 1) for the first child and then by sibling links (field 2): with
     * three children, child 0 is the value of (node, 1), child 1 is (child 0, 2) and child 2 is
     * (child 1, 2). Each child loads its own subtree before it is attached.
     */
    public final void load(final int module, final int tree, final int node) {
        this.node = node;
        this.loadAttributes(module, Resources.readValue(tree, node, 4));
        final int childCount = Resources.countChildren(tree, node);
        if (childCount > 0) {
            this.children = new Widget[childCount];
            for (int i = 0, childNode = node; i < childCount; ++i) {
                childNode = Resources.readValue(tree, childNode, (i == 0) ? 1 : 2);
                final Widget widget = new Widget();
                widget.load(module, tree, childNode);
                this.attachChild(i, widget);
            }
        }
    }

    public final void loadAttributes(final int module, final int id) {
        this.viewId = id;
        this.layoutType = Resources.readValue(module, id, 0);
        this.font = Resources.readValue(module, id, 1);
        this.textId = Resources.readValue(module, id, 2);
        this.resId = Resources.readValue(module, id, 3);
        this.sizeMode = Resources.readValue(module, id, 4);
        this.gravity = Resources.readValue(module, id, 5);
        this.drawFlags = Resources.readValue(module, id, 6);
        this.paddingX = Resources.readValue(module, id, 15);
        this.paddingY = Resources.readValue(module, id, 16);
        this.borderSize = Resources.readValue(module, id, 13);
        this.offsetX = Resources.readValue(module, id, 11);
        this.offsetY = Resources.readValue(module, id, 12);
        this.visibleKey = Resources.readValue(module, id, 10);
        this.enabledKey = Resources.readValue(module, id, 9);
        this.width = Resources.readValue(module, id, 18);
        this.height = Resources.readValue(module, id, 19);
        this.backColor = Resources.readValue(module, id, 20);
        this.contentFlags = Resources.readValue(module, id, 26);
        this.anchorFlags = Resources.readValue(module, id, 25);
        this.markerType = Resources.readValue(module, id, 17);
        // An anchor is created only for a non-zero scale mode, so draw repositions only those
        // nodes.
        if ((this.scaleMode = Resources.readValue(module, id, 24)) != 0) {
            final int anchorX = Resources.readValue(module, id, 22);
            final int anchorY = Resources.readValue(module, id, 23);
            this.anchor = new Point(anchorX, anchorY);
        }
        this.setFlag(8, Resources.readValue(module, id, 7) == 1);
        this.setFlag(512, Resources.readValue(module, id, 8) == 1);
        // Attribute 14 packs two settings: any positive value makes the node scrollable, and 2
        // also locks the scroll.
        final boolean scrollable = Resources.readValue(module, id, 14) > 0;
        // The test runs before bit 64 is set below, so the scroll points are created only on the
        // first change to scrollable, and reloading keeps the existing offset.
        if (!this.isScrollable() && scrollable) {
            this.scrollPos = new Point();
            this.scrollLimit = new Point();
            this.dragStart = new Point();
            this.dragScroll = new Point();
        }
        this.setFlag(64, scrollable);
        this.setFlag(256, Resources.readValue(module, id, 14) == 2);
        this.setFlag(128, Resources.readValue(module, id, 21) == 1);
        this.setFlag(16, this.borderSize != 0);
    }

    private int getContentType() {
        return this.contentFlags;
    }

    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public final void setAnchorFlags(final int anchorFlags) {
        this.anchorFlags = anchorFlags;
    }

    public final int getAnchorFlags() {
        return this.anchorFlags;
    }

    public final void setActive(final boolean active) {
        this.setFlag(128, active);
    }

    /**
     * Draws this node and, for containers, its children. Colour and font changes are undone before
     * returning, so siblings start from the caller's state.
     */
    public final void draw(final Canvas2 canvas) {
        int upArrow = 0;
        int downArrow = 0;
        final int origColor = canvas.setColor(this.backColor);
        // Arrows appear only on an unlocked scrollable node that has a viewport and at least one
        // arrow glyph.
        if (this.isScrollable() && this.viewport != null && !this.isScrollLocked() && (Widget.upArrowGlyph >= 0 || Widget.downArrowGlyph >= 0)) {
            // minScroll is the most negative offset allowed. With a viewport 100 high, bounds 300
            // high and 10 px arrows, it is 100 − 300 + 20 = −180: at 0 only the down arrow shows,
            // at −180 only the up arrow, and both show in between.
            final int minScroll = this.viewport.getHeight() - this.bounds.getHeight() + Widget.upArrowHeight + Widget.downArrowHeight;
            if (this.scrollLimit.y > minScroll) {
                downArrow = ((Widget.downArrowGlyph >= 0) ? 1 : 0);
            }
            if (this.scrollLimit.y < 0) {
                upArrow = ((Widget.upArrowGlyph >= 0) ? 1 : 0);
            }
        }
        if (this.isVisible()) {
            int drawX;
            int drawY;
            final Point anchorPoint = Point.obtain();
            anchorPoint.set(this.bounds.left, this.bounds.top);
            // The start point is the corner or centre that the gravity picks; gravity uses the
            // Graphics anchor bits, LEFT 4, RIGHT 8, TOP 16 and BOTTOM 32, and the padding below
            // moves it inward from that edge.
            this.bounds.getAnchorPoint(anchorPoint, this.gravity);
            drawX = anchorPoint.x;
            drawY = anchorPoint.y;
            Point.recycle();
            if ((this.gravity & 0x4) != 0x0) {
                drawX += this.paddingX;
            } else if ((this.gravity & 0x8) != 0x0) {
                drawX -= this.paddingX;
            }
            if ((this.gravity & 0x10) != 0x0) {
                drawY += this.paddingY;
            } else if ((this.gravity & 0x20) != 0x0) {
                drawY -= this.paddingY;
            }
            // Bit 128 fills the whole bounds with backColor; a height of 0 or 1 is drawn as a
            // single line.
            if ((this.stateFlags & 0x80) != 0x0) {
                if (this.bounds.getHeight() <= 1) {
                    canvas.drawLine(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top);
                } else {
                    canvas.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight() + 1);
                }
            }
            // Position relative to the screen; scale mode 2 gives the anchor in 1/1024 units of the screen size
            if (this.anchor != null) {
                int anchorX = this.anchor.x;
                int anchorY = this.anchor.y;
                final int screenWidth = ((GameEngine) GameLoop.current).screenWidth;
                final int screenHeight = ((GameEngine) GameLoop.current).screenHeight;
                if (this.scaleMode == 2) {
                    // A value of 512 on a 240 px wide screen gives 512 × 240 >> 10 = 120, the
                    // middle.
                    anchorX = anchorX * screenWidth >> 10;
                    anchorY = anchorY * screenHeight >> 10;
                }
                // Negative values count back from the far edge: −10 on a 240 px screen gives 230.
                if (anchorX < 0) {
                    anchorX = screenWidth + anchorX;
                }
                if (anchorY < 0) {
                    anchorY = screenHeight + anchorY;
                }
                final int anchorGravity = this.gravity;
                final int dx;
                // The edge chosen by gravity is moved onto the anchor: left, right, or the centre
                // when neither bit is set. The move shifts the whole subtree, including the
                // viewport.
                if ((anchorGravity & 0x4) != 0x0) {
                    dx = anchorX - this.bounds.left;
                } else if ((anchorGravity & 0x8) != 0x0) {
                    dx = anchorX - this.bounds.right;
                } else {
                    dx = anchorX - (this.bounds.right + this.bounds.left >> 1);
                }
                final int dy;
                if ((anchorGravity & 0x10) != 0x0) {
                    dy = anchorY - this.bounds.top;
                } else if ((anchorGravity & 0x20) != 0x0) {
                    dy = anchorY - this.bounds.bottom;
                } else {
                    dy = anchorY - (this.bounds.top + this.bounds.bottom >> 1);
                }
                if (dx != 0 || dy != 0) {
                    this.move(dx, dy);
                }
            }
            switch (this.getType()) {
                case 0: {
                    final int resId = this.getResId();
                    if (resId != -1) {
                        this.drawGlyph(canvas, resId, drawX, drawY, drawFlags);
                    }
                    break;
                }
                case 1: {
                    final int textId = this.getTextId();
                    if (textId >= 0) {
                        final int font = this.getFont();
                        final int previousFont = canvas.getFont();
                        canvas.setFont(font);
                        canvas.drawWrappedText(textId, this.lineEnds, drawX, drawY, drawFlags);
                        canvas.setFont(previousFont);
                    }
                    break;
                }
                case 2: {
                    final int textId = this.getTextId();
                    if (textId >= 0) {
                        final int font = this.getFont();
                        final int previousFont = canvas.getFont();
                        canvas.setFont(font);
                        final int textWidth = TextMetrics.getTextWidth(textId, font);
                        // Text wider than the widget holds still, then slides left and repeats after a gap
                        if (textWidth > this.bounds.getWidth() - (this.paddingX << 1)) {
                            if (this.slideOffset > 180000) {
                                drawX -= this.slideOffset - 180000 >> 10;
                            }
                            canvas.drawText(textId, drawX, drawY, drawFlags);
                            // A second copy follows one third of the bounds width behind the end
                            // of the first. Once the text's end is at least that gap from the
                            // right edge the copy is drawn, and when the copy reaches the left
                            // padding edge the counter goes back to 180000. The copy then sits
                            // where the text started, and it moves on at once without holding
                            // still again.
                            final int gap = this.bounds.getWidth() / 3;
                            final int textEnd;
                            if ((textEnd = drawX + textWidth) <= this.bounds.right - gap) {
                                final int repeatX = textEnd + gap;
                                canvas.drawText(textId, repeatX, drawY, drawFlags);
                                if (repeatX <= this.bounds.left + this.paddingX) {
                                    this.slideOffset = 180000;
                                }
                            }
                            this.slideOffset += 4200;
                        } else {
                            canvas.drawText(textId, drawX, drawY, drawFlags);
                        }
                        canvas.setFont(previousFont);
                    }
                    break;
                }
                case 3: {
                    // Type 3 shows its image when it has one and only otherwise falls back to
                    // wrapped text.
                    final int resId = this.getResId();
                    if (resId != -1) {
                        this.drawGlyph(canvas, resId, drawX, drawY, drawFlags);
                        break;
                    }
                    final int textId = this.getTextId();
                    final int font = this.getFont();
                    final int previousFont = canvas.getFont();
                    canvas.setFont(font);
                    canvas.drawWrappedText(textId, this.lineEnds, drawX, drawY, drawFlags);
                    canvas.setFont(previousFont);
                    break;
                }
                case 4: {
                    final int resId = this.getResId();
                    if (resId != -1) {
                        // The container's own image is drawn under its children.
                        final int orig = canvas.setColor(-1);
                        this.drawGlyph(canvas, resId, drawX, drawY, drawFlags);
                        canvas.setColor(orig);
                    }
                    // The translation is saved before scrolling and restored after the children
                    // are drawn, so later siblings are not shifted.
                    final Point origin = Point.obtain(canvas.getTranslation());
                    final Bounds parentViewport;
                    if ((parentViewport = this.getViewport()) != null) {
                        canvas.saveClip();
                        // The clip reaches paddingY above the viewport and paddingY + 1 below it,
                        // so the padding and dividers of edge rows are not cut off.
                        canvas.clipRect(parentViewport.left, parentViewport.top - this.paddingY, parentViewport.getWidth(), parentViewport.getHeight() + this.paddingY + 1);
                        // upArrowHeight is added back because measureLinear moved the whole
                        // scrollable subtree up by that amount to reserve the up-arrow band.
                        canvas.translate(this.isScrollable() ? this.scrollPos.x : 0, this.getScrollY() + Widget.upArrowHeight);
                    }
                    final int childCount = this.getChildCount();
                    int markerCount = 0;
                    int lastMarkerIndex = 0;
                    boolean hasFixedDivider = false;
                    // Markers are drawn before any child, so rows and dividers lie under the child
                    // content. Only visible children count, and odd and even fills alternate by
                    // marker count: with visible marked children at indexes 0, 2 and 3, the fills
                    // go even, odd, even.
                    for (int k = 0; k < childCount; ++k) {
                        final Widget child = this.getChild(k);
                        if (child.isVisible()) {
                            if (child.markerType == 1) {
                                final Bounds bchild = child.getBounds();
                                int color = 1086374080;
                                if ((markerCount & 0x1) == 0x1) {
                                    color = 1074794512;
                                }
                                final int orig = canvas.setColor(color);
                                canvas.fillRect(bchild.left, bchild.top - this.paddingY / 2, bchild.getWidth(), bchild.getHeight() + this.paddingY);
                                canvas.setColor(orig);
                                markerCount++;
                                lastMarkerIndex = k;
                            } else if (child.markerType == 2) {
                                hasFixedDivider = true;
                                final Bounds primaryBounds = child.getBounds();
                                final int orig = canvas.setColor(1074794512);
                                final int y = primaryBounds.top - (this.paddingY >> 1);
                                canvas.drawLine(this.bounds.left, y, this.bounds.right, y);
                                canvas.setColor(orig);
                                markerCount++;
                                lastMarkerIndex = k;
                            }
                        }
                    }
                    // With at least one divider child, lines are also drawn half a padding above
                    // the first child and half a padding below the last marked child, closing the
                    // list.
                    if (hasFixedDivider) {
                        final int orig = canvas.setColor(1086374080);
                        final int firstDividerY = this.getChild(0).getBounds().top - (this.paddingY >> 1);
                        canvas.drawLine(this.bounds.left, firstDividerY, this.bounds.right, firstDividerY);
                        final int lastDividerY = this.getChild(lastMarkerIndex).getBounds().bottom + (this.paddingY >> 1);
                        canvas.drawLine(this.bounds.left, lastDividerY, this.bounds.right, lastDividerY);
                        canvas.setColor(orig);
                    }
                    for (int l = 0; l < childCount; ++l) {
                        this.getChild(l).draw(canvas);
                    }
                    canvas.setTranslation(origin.x, origin.y);
                    Point.recycle();
                    if (parentViewport != null) {
                        canvas.restoreClip();
                    }
                    // When either arrow is set, parentViewport is not null, since arrows need a
                    // viewport.
                    if (upArrow == 0 && downArrow == 0) {
                        break;
                    }
                    final int vAlign = this.getGravity();
                    if (upArrow != 0) {
                        int x = parentViewport.left + this.paddingX;
                        final int y = parentViewport.top;
                        // BOTTOM puts the image's bottom at the viewport top, so the up arrow
                        // sits in the space reserved above. Gravity 8 right-aligns it and 1
                        // centres it horizontally.
                        int flags = Graphics.BOTTOM;
                        if ((vAlign & 0x8) != 0x0) {
                            flags = Graphics.BOTTOM | Graphics.RIGHT;
                            x = parentViewport.right - this.paddingX;
                        } else if ((vAlign & 0x1) != 0x0) {
                            flags = Graphics.BOTTOM | Graphics.HCENTER;
                            x = parentViewport.getCenterX();
                        }
                        canvas.drawImage(Widget.upArrowGlyph, x, y, flags);
                    }
                    // TOP puts the down arrow's top at the viewport bottom, inside the band
                    // reserved below; the horizontal choice is the same as for the up arrow.
                    if (downArrow != 0) {
                        int x = parentViewport.left + this.paddingX;
                        final int y = parentViewport.bottom;
                        int flags = Graphics.TOP;
                        if ((vAlign & 0x8) != 0x0) {
                            flags = Graphics.TOP | Graphics.RIGHT;
                            x = parentViewport.right - this.paddingX;
                        } else if ((vAlign & 0x1) != 0x0) {
                            flags = Graphics.TOP | Graphics.HCENTER;
                            x = parentViewport.getCenterX();
                        }
                        canvas.drawImage(Widget.downArrowGlyph, x, y, flags);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        canvas.setColor(origColor);
    }

    private void drawGlyph(final Canvas2 canvas, final int id, final int x, final int y, final int anchor) {
        // Ids below -1 refer to a sprite and frame; -1 means no resource and is filtered out by
        // the callers.
        if (id < -1) {
            canvas.drawSprite(Resources.getSpriteId(id), x, y, Resources.getSpriteFrame(id), anchor);
            return;
        }
        if ((this.anchorFlags & 0x20) != 0x0) {
            Resources.getWidth(id);
            Resources.getHeight(id);
            return;
        }
        canvas.drawImage(id, x, y, anchor);
    }

    /**
     * Reads and clears the flag in one call, so each scroll, page or drag end is reported once.
     * Only this node's flag is read, not its children's.
     */
    public final boolean takeDirty() {
        final boolean dirty = this.dirty;
        this.dirty = false;
        return dirty;
    }

    public final int getNode() {
        return this.node;
    }

    public final void setDrawFlags(final int drawFlags) {
        this.drawFlags = drawFlags;
    }

    public final void setPadding(final int paddingX, final int paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    public final void setLayout(final int type) {
        this.layoutType = type;
        this.sizeMode = 0;
    }

    public final void setFont(final int font) {
        this.font = font;
    }

    public final int getFont() {
        return this.font;
    }

    private void attachChild(final int ndx, final Widget child) {
        this.children[ndx] = child;
        child.parentId = this.id;
        child.index = ndx;
    }

    /**
     * Grows the array by one and appends, so the new child's index is the old count; null is
     * ignored.
     */
    public final void addChild(final Widget child) {
        if (child != null) {
            final int n = this.getChildCount();
            if (this.children == null) {
                this.children = new Widget[1];
            } else {
                final Widget[] newChildren = new Widget[this.children.length + 1];
                System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
                this.children = newChildren;
            }
            this.attachChild(n, child);
        }
    }

    /**
     * Depth-first search, this node before its children, children in array order.
     */
    public final Widget findById(final int id) {
        if (this.id == id) {
            return this;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            final Widget child;
            if ((child = children[n].findById(id)) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The child must belong to this node, since only its stored index is used to drop it. Later
     * children move down one slot: removing B from [A, B, C] leaves [A, C] with C at index 1. With
     * one child or none the array becomes null.
     */
    public final void removeChild(final Widget child) {
        if (child != null) {
            final int childCount;
            if ((childCount = this.getChildCount()) > 1) {
                final Widget[] newChildren = new Widget[this.children.length - 1];
                final int index = child.index;
                int from = 0;
                int to = 0;
                while (to < childCount - 1) {
                    if (from == index) {
                        ++from;
                        continue;
                    }
                    newChildren[to] = this.children[from++];
                    newChildren[to].index = to++;
                }
                this.children = newChildren;
            } else {
                this.children = null;
            }
            child.index = -1;
            child.parentId = 0;
        }
    }

    /**
     * Shifts the whole subtree; the viewport moves too, so scroll clipping follows the node.
     */
    private void move(final int dx, final int dy) {
        if (dx != 0 || dy != 0) {
            this.moveChildren(dx, dy);
            this.bounds.move(dx, dy);
            if (this.viewport != null) {
                this.viewport.move(dx, dy);
            }
        }
    }

    /**
     * Moves only the descendants, for when this node's own bounds are already at their final
     * place.
     */
    private void moveChildren(final int dx, final int dy) {
        for (int i = 0, count = this.getChildCount(); i < count; ++i) {
            children[i].move(dx, dy);
        }
    }

    /**
     * Sizes this node's own content from a (0, 0) start set by measure, then applies edge anchors
     * unless bit 16 defers them to the parent.
     */
    private void layout(final Bounds bounds) {
        final int parentWidth = bounds.getWidth();
        switch (this.layoutType) {
            case 1: {
                if (this.textId >= 0) {
                    // The wrap width is the fixed width, or failing that the parent width, minus
                    // both paddings: a 200 px parent with paddingX 5 wraps at 190.
                    final int wrapWidth = ((this.width > 0) ? this.width : parentWidth) - 2 * this.paddingX;
                    this.lineEnds = TextMetrics.wrap(this.textId, this.font, wrapWidth);
                    this.bounds.right = Math.min(TextMetrics.getWrappedWidth(this.textId, this.lineEnds, this.font), wrapWidth);
                    this.bounds.bottom = TextMetrics.getWrappedHeight(this.lineEnds, this.font);
                    break;
                }
                break;
            }
            case 2: {
                if (this.textId >= 0) {
                    this.bounds.left = bounds.left;
                    // A single line is as wide as its text but no wider than the parent's right
                    // edge.
                    this.bounds.right = Math.min(bounds.right, TextMetrics.getTextWidth(this.textId, this.font));
                    this.bounds.bottom = TextMetrics.getLineHeight(this.font);
                    break;
                }
                break;
            }
            case 3: {
                if (this.resId != -1) {
                    this.applyResourceSize();
                    break;
                }
                if (this.textId >= 0) {
                    final int wrapWidth = ((this.width > 0) ? this.width : parentWidth) - 2 * this.paddingX;
                    this.lineEnds = TextMetrics.wrap(this.textId, this.font, wrapWidth);
                    this.bounds.right = Math.min(TextMetrics.getWrappedWidth(this.textId, this.lineEnds, this.font), wrapWidth);
                    this.bounds.bottom = TextMetrics.getWrappedHeight(this.lineEnds, this.font);
                    break;
                }
                break;
            }
            case 0: {
                this.applyResourceSize();
                break;
            }
            case 4: {
                this.measureLinear(bounds);
                break;
            }
            default:
                break;
        }
        if ((this.anchorFlags & 0x10) == 0x0) {
            this.applyAnchors(bounds);
        }
    }

    /**
     * Copying parent edges stretches the node; a bit for left and right together makes it span the
     * full parent width.
     */
    private void applyAnchors(final Bounds parentBounds) {
        if ((this.anchorFlags & 0x1) != 0x0) {
            this.bounds.left = parentBounds.left;
        }
        if ((this.anchorFlags & 0x2) != 0x0) {
            this.bounds.top = parentBounds.top;
        }
        if ((this.anchorFlags & 0x4) != 0x0) {
            this.bounds.right = parentBounds.right;
        }
        if ((this.anchorFlags & 0x8) != 0x0) {
            this.bounds.bottom = parentBounds.bottom;
        }
    }

    /**
     * Sprite ids (negative, not -1) take the sprite's size. An image is loaded first when it is
     * not loaded and reports zero width, so its size is known.
     */
    private void applyResourceSize() {
        if (this.resId != -1) {
            if (this.resId < 0) {
                final int glyph = Resources.getSpriteId(this.resId);
                this.bounds.right = Resources.getSpriteWidth(glyph);
                this.bounds.bottom = Resources.getSpriteHeight(glyph);
            } else {
                if (!Resources.isLoaded(this.resId) && Resources.getWidth(this.resId) == 0) {
                    Resources.load(this.resId);
                }
                this.bounds.right = Resources.getWidth(this.resId);
                this.bounds.bottom = Resources.getHeight(this.resId);
            }
        }
    }

    /**
     * The order is: reset to the origin, measure content, apply fixed width and height, then add
     * padding. A 50 × 12 text with padding 4 and 2 ends up 58 × 16. Containers (type 4) skip the
     * last step, because measureLinear applies padding itself.
     */
    private void measure(final Bounds bounds) {
        this.bounds.set(0, 0, 0, 0);
        this.layout(bounds);
        if (this.width > 0) {
            this.bounds.right = this.bounds.left + this.width;
        }
        if (this.height > 0) {
            this.bounds.bottom = this.bounds.top + this.height;
        }
        if (this.layoutType != 4) {
            this.bounds.right += (this.paddingX << 1);
            this.bounds.bottom += (this.paddingY << 1);
        }
    }

    /**
     * Lays out a container's children in the mode held in the low byte of sizeMode, then applies
     * background minimums, reserves arrow bands and sets up the scroll range.
     */
    private void measureLinear(final Bounds bounds) {
        this.bounds.set(0, 0, 0, 0);
        if (this.resId != -1) {
            // Bits 0x800 and 0x400 size from the background image, capped by the available space;
            // when either is set, the block after them replaces both results with the background
            // size plus padding.
            if ((this.sizeMode & 0x800) != 0x0) {
                this.bounds.right = Math.min(bounds.getWidth(), Resources.getBackgroundWidth(this.resId) - 2 * this.paddingX);
            }
            if ((this.sizeMode & 0x400) != 0x0) {
                this.bounds.bottom = Math.min(bounds.getHeight(), Resources.getBackgroundHeight(this.resId) - 2 * this.paddingY);
            }
            if ((this.sizeMode & 0xC00) != 0x0) {
                this.bounds.set(0, 0, Math.min(bounds.getWidth(), Resources.getBackgroundWidth(this.resId) + 2 * this.paddingX),
                        Math.min(bounds.getHeight(), Resources.getBackgroundHeight(this.resId) + 2 * this.paddingY));
            }
        }
        final int mode = this.sizeMode & 0xFF;
        // Modes: 0 children placed beside earlier ones when they overlap, 4 stacked top to bottom,
        // 7 overlap then shrink to the children, 6 overlap with pushing, 5 each aligned in the
        // padded area, 1 each placed in the space left by the ones before, 2 and 3 flowed in rows.
        switch (mode) {
            case 0: {
                this.measureHorizontalLinear(bounds);
                break;
            }
            case 4: {
                this.measureVerticalLinear(bounds);
                break;
            }
            case 7: {
                this.measureFrameLayout(bounds);
                break;
            }
            case 6: {
                this.layoutOverlap(bounds);
                break;
            }
            case 5: {
                this.layoutVertical(bounds);
                break;
            }
            case 1: {
                // Each visible child is aligned in the space still free, then the free space is
                // cut past it on the side of its gravity. A top-aligned child 20 high at top 0
                // with paddingY 4 leaves the space starting at 24.
                this.bounds.setTo(bounds);
                final Bounds remaining = Bounds.obtain(bounds);
                final int childCount = this.getChildCount();
                for (int k = 0; k < childCount; ++k) {
                    final Widget child = this.getChild(k);
                    if (child.isHidden()) {
                        continue;
                    }
                    child.measure(remaining);
                    placeInside(child, remaining);
                    this.placeNextTo(remaining, child);
                }
                Bounds.recycle();
                break;
            }
            case 2: {
                final int childCount = this.getChildCount();
                // Rows start paddingX in and paddingY down. A child that would pass the parent
                // width wraps to a new row starting at x 0. With width 100, paddingX 5 and
                // children 40 wide, the first goes at 5, the second at 50 (50 + 40 + 5 = 95 fits),
                // and the third wraps because 95 + 40 + 5 = 140.
                int cumulativeWidth = this.paddingX;
                int rowTop = this.paddingY;
                int rowHeight = this.bounds.getHeight() + 2 * this.paddingY;
                final int parentWidth = bounds.getWidth();
                int rowStart = 0;
                final Bounds aggregate = Bounds.obtain(this.bounds);
                for (int childIdx = 0; childIdx < childCount; ++childIdx) {
                    final Widget child = this.getChild(childIdx);
                    if (child.isHidden()) {
                        continue;
                    }
                    child.measure(bounds);
                    final Bounds childBounds = child.bounds;
                    if (cumulativeWidth + childBounds.getWidth() + this.paddingX > parentWidth) {
                        // The row just closed is aligned vertically within its tallest height
                        // before the next row begins.
                        this.setChildrenHeight(rowHeight, rowStart, childIdx);
                        rowStart = childIdx;
                        cumulativeWidth = 0;
                        rowTop += rowHeight;
                        rowHeight = 0;
                    }
                    final int childHeight;
                    if ((childHeight = childBounds.getHeight() + 2 * this.paddingY) > rowHeight) {
                        rowHeight = childHeight;
                    }
                    child.move(cumulativeWidth, rowTop);
                    cumulativeWidth += childBounds.getWidth() + this.paddingX;
                    if (childIdx == 0 && aggregate.isEmpty()) {
                        aggregate.setTo(childBounds);
                    } else {
                        aggregate.union(childBounds);
                    }
                }
                // The last row is closed here, because the loop only closes a row when it wraps.
                this.setChildrenHeight(rowHeight, rowStart, childCount);
                this.bounds.setTo(aggregate);
                Bounds.recycle();
                break;
            }
            case 3: {
                final int childCount = this.getChildCount();
                int cumulativeWidth = this.paddingX;
                int rowTop = this.paddingY;
                int rowHeight = this.bounds.getHeight() + 2 * this.paddingY;
                final int parentWidth = bounds.getWidth();
                int rowStart = 0;
                // The right edge of the last visible child as measured, before it was moved, used
                // to give text children the width to its right.
                int lastRight = 0;
                final Bounds aggregate = Bounds.obtain(this.bounds);
                for (int childIdx = 0; childIdx < childCount; ++childIdx) {
                    final Widget child = this.getChild(childIdx);
                    if (child.isHidden()) {
                        continue;
                    }
                    if (child.getContentType() != 1 && child.getContentType() != 0) {
                        child.measure(bounds);
                    } else {
                        // Text content gets the space right of the previous child
                        final Bounds cBounds = Bounds.obtain(bounds);
                        cBounds.left = lastRight + this.paddingX;
                        cBounds.right = parentWidth - this.paddingX;
                        child.measure(cBounds);
                        Bounds.recycle();
                    }
                    final Bounds childBounds = child.bounds;
                    lastRight = childBounds.right;
                    if (cumulativeWidth + childBounds.getWidth() + this.paddingX > parentWidth) {
                        this.setChildrenHeight(rowHeight, rowStart, childIdx);
                        rowStart = childIdx;
                        cumulativeWidth = 0;
                        rowTop += rowHeight;
                        rowHeight = 0;
                    }
                    final int childHeight;
                    if ((childHeight = childBounds.getHeight() + 2 * this.paddingY) > rowHeight) {
                        rowHeight = childHeight;
                    }
                    child.move(cumulativeWidth, rowTop);
                    cumulativeWidth += childBounds.getWidth() + this.paddingX;
                    if (childIdx == 0 && aggregate.isEmpty()) {
                        aggregate.setTo(childBounds);
                    } else {
                        aggregate.union(childBounds);
                    }
                }
                this.setChildrenHeight(rowHeight, rowStart, childCount);
                this.bounds.setTo(aggregate);
                Bounds.recycle();
                break;
            }
            default:
                break;
        }
        // Bits 0x100 and 0x200 make the background height or width, plus padding, a minimum size;
        // when the bounds grow, the children are aligned again inside them.
        if (this.resId != -1) {
            if ((this.sizeMode & 0x100) != 0x0) {
                final int i = Resources.getBackgroundHeight(this.resId) + 2 * this.paddingY;
                if (this.bounds.getHeight() < i) {
                    this.bounds.bottom = Math.max(this.bounds.bottom, this.bounds.top + i);
                    this.relayoutChildren();
                }
            }
            if ((this.sizeMode & 0x200) != 0x0) {
                final int i = Resources.getBackgroundWidth(this.resId) + 2 * this.paddingX;
                if (this.bounds.getWidth() < i) {
                    this.bounds.right = Math.max(this.bounds.right, this.bounds.left + i);
                    this.relayoutChildren();
                }
            }
        }
        // Moving up by the up-arrow height and growing by both heights reserves a band above and
        // below. updateScrollRange cuts the bands back off the viewport, and draw and findAt add
        // upArrowHeight back.
        if (this.isScrollable()) {
            this.move(0, -Widget.upArrowHeight);
            this.bounds.bottom += Widget.upArrowHeight + Widget.downArrowHeight;
        }
        if (this.children != null) {
            Widget scrollChild;
            // The search checks this node first, so a scrollable container is its own scroll
            // target; a scrollable direct child found in the loop replaces it.
            if ((scrollChild = this.findByFlags(64)) != null) {
                final int childCount = this.getChildCount();
                final Bounds aggregate = Bounds.obtain(this.bounds);
                for (int i = 0; i < childCount; ++i) {
                    final Widget child = this.getChild(i);
                    if (!child.isScrollable()) {
                        // Each fixed sibling cuts its side off the scroll area. In overlap modes 6
                        // and 7, only siblings that touch the scroll child count.
                        if (mode != 6 && mode != 7) {
                            this.placeNextTo(aggregate, child);
                        } else if (child.getBounds().intersects(scrollChild.getBounds())) {
                            this.placeNextTo(aggregate, child);
                        }
                    } else {
                        scrollChild = child;
                    }
                }
                scrollChild.updateScrollRange(aggregate);
                Bounds.recycle();
            }
            // Children that deferred their edge anchors are stretched now against this node's
            // final bounds.
            for (int childCount2 = this.getChildCount(), i = 0; i < childCount2; ++i) {
                this.getChild(i).applyAnchorsIfFixed(this.bounds);
            }
        }
    }

    /**
     * Every visible child is first aligned in the full area by its gravity, then checked against
     * each earlier visible sibling. cb and pb are the live bounds objects, so each move is seen by
     * the tests that follow. On overlap the child is pushed below or above: first by the sibling's
     * vertical draw bits, then by which one is higher, without going above y 0. A non-scrollable
     * child can then be pushed sideways, or aligned again in the space beside a sibling that has a
     * centre bit.
     */
    private void layoutOverlap(final Bounds bounds) {
        this.bounds.setTo(bounds);
        final int childCount = this.getChildCount();
        final Bounds childBounds = Bounds.obtain(this.bounds);
        final Bounds remaining = Bounds.obtain();
        for (int k = 0; k < childCount; ++k) {
            final Widget child = this.children[k];
            if (child.isHidden()) {
                continue;
            }
            child.measure(childBounds);
            placeInside(child, childBounds);
            remaining.setTo(childBounds);
            for (int i = 0; i < k; ++i) {
                final Widget previousChild = this.children[i];
                if (!previousChild.isHidden()) {
                    final int siblingFlags = previousChild.drawFlags;
                    final Bounds cb = child.bounds;
                    final Bounds pb = previousChild.bounds;
                    if (cb.intersects(pb)) {
                        if ((siblingFlags & 0x10) != 0x0) {
                            child.move(0, pb.bottom - cb.top + 1);
                        } else if ((siblingFlags & 0x20) != 0x0) {
                            child.move(0, pb.top - cb.bottom - 1);
                        }
                        if (cb.top < pb.top) {
                            child.move(0, Math.max(-cb.top, pb.top - cb.bottom - 1));
                        } else {
                            child.move(0, pb.bottom - cb.top + 1);
                        }
                    }
                    if (!child.isScrollable()) {
                        if (cb.intersects(pb)) {
                            if ((siblingFlags & 0x4) != 0x0) {
                                child.move(pb.right - cb.left, 0);
                            } else if ((siblingFlags & 0x8) != 0x0) {
                                child.move(pb.left - cb.right, 0);
                            }
                        }
                        if (cb.intersects(pb) && (siblingFlags & 0x3) != 0x0) {
                            this.placeNextTo(remaining, previousChild);
                            placeInside(child, remaining);
                        }
                    }
                }
            }
        }
        Bounds.recycle();
        Bounds.recycle();
    }

    /**
     * The children's area is this node's bounds when a background size was already set, else the
     * space given, inset by padding. Children are aligned only in the first case; otherwise they
     * keep their measured origin, and the node becomes their union.
     */
    private void layoutVertical(final Bounds bounds) {
        final Bounds childBounds;
        if (this.bounds.isEmpty()) {
            childBounds = Bounds.obtain(bounds);
        } else {
            childBounds = Bounds.obtain(this.bounds);
        }
        childBounds.adjust(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
        final Bounds aggregate = Bounds.obtain(this.bounds);
        final int childCount = this.getChildCount();
        for (int k = 0; k < childCount; ++k) {
            final Widget child = this.children[k];
            if (child.isHidden()) {
                continue;
            }
            child.measure(childBounds);
            if (!this.bounds.isEmpty()) {
                placeInside(child, childBounds);
            }
            if (aggregate.isEmpty()) {
                aggregate.setTo(child.bounds);
            } else {
                aggregate.union(child.bounds);
            }
        }
        this.bounds.setTo(aggregate);
        Bounds.recycle();
        Bounds.recycle();
    }

    /**
     * After overlap layout, the bounds shrink from the full area to the union of the children.
     */
    private void measureFrameLayout(final Bounds bounds) {
        this.layoutOverlap(bounds);
        final int childCount = this.getChildCount();
        this.bounds.clear();
        for (int i = 0; i < childCount; ++i) {
            final Widget child = this.getChild(i);
            this.bounds.union(child.bounds);
        }
    }

    /**
     * Each child is first aligned in the padded area. If it overlaps the nearest earlier visible
     * child, the area is cut past that child by its gravity, and the child is measured and aligned
     * again. The first child replaces the starting aggregate and later ones are added to it.
     */
    private void measureHorizontalLinear(final Bounds bounds) {
        final Bounds aggregate = Bounds.obtain(this.bounds);
        final Bounds remaining = Bounds.obtain(bounds);
        remaining.adjust(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
        final int childCount = this.getChildCount();
        for (int k = 0; k < childCount; ++k) {
            final Widget child = this.getChild(k);
            if (child.isHidden()) {
                continue;
            }
            child.measure(remaining);
            placeInside(child, remaining);
            if (k != 0) {
                // Nearest visible child before this one
                Widget previous = null;
                for (int i = k - 1; i >= 0; --i) {
                    final Widget candidate = this.getChild(i);
                    if (!candidate.isHidden()) {
                        previous = candidate;
                        break;
                    }
                }
                if (previous != null && child.bounds.intersects(previous.bounds)) {
                    this.placeNextTo(remaining, previous);
                    child.measure(remaining);
                    placeInside(child, remaining);
                }
                aggregate.union(child.bounds);
                continue;
            }
            aggregate.setTo(child.bounds);
        }
        this.bounds.setTo(aggregate);
        Bounds.recycle();
        Bounds.recycle();
    }

    /**
     * Children are stacked from paddingY down with paddingY between them: with paddingY 4 and
     * heights 20 and 30 the tops are 4 and 28, and the next would be 62. Afterwards every child is
     * aligned horizontally within the widest one.
     */
    private void measureVerticalLinear(final Bounds bounds) {
        final int childCount = this.getChildCount();
        int top = this.paddingY;
        final Bounds aggregate = Bounds.obtain(this.bounds);
        final Bounds childBounds = Bounds.obtain(bounds);
        childBounds.move(-childBounds.left, -childBounds.top);
        for (int k = 0; k < childCount; ++k) {
            final Widget child = this.getChild(k);
            if (child.isHidden()) {
                continue;
            }
            child.measure(childBounds);
            final Bounds cb = child.bounds;
            child.move(0, top);
            top += cb.getHeight() + this.paddingY;
            if (k == 0 && aggregate.isEmpty()) {
                aggregate.setTo(cb);
            } else {
                aggregate.union(cb);
            }
        }
        Bounds.recycle();
        this.bounds.setTo(aggregate);
        this.setChildrenWidth(aggregate.getWidth(), 0, childCount);
        Bounds.recycle();
    }

    /**
     * Aligns each child again by its gravity inside this node's current bounds.
     */
    private void relayoutChildren() {
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            placeInside(this.children[i], this.bounds);
        }
    }

    /**
     * Places each child from index 0 up to rowEnd in a box at its own position with the given
     * width, so its horizontal gravity takes effect.
     */
    private void setChildrenWidth(final int width, final int rowStart, final int rowEnd) {
        for (int i = 0; i < rowEnd; ++i) {
            final Widget child = this.children[i];
            final Bounds childBounds = child.bounds;
            final Bounds mb = Bounds.obtain();
            mb.set(childBounds.left, childBounds.top, width, childBounds.getHeight());
            placeInside(child, mb);
            Bounds.recycle();
        }
    }

    /**
     * The box starts paddingY above the child and is the full row height, which includes both
     * paddings, so vertical gravity places the child within the row.
     */
    private void setChildrenHeight(final int height, final int rowStart, final int rowEnd) {
        for (int i = rowStart; i < rowEnd; ++i) {
            final Widget child = this.children[i];
            final Bounds childBounds = child.bounds;
            final Bounds mb = Bounds.obtain();
            mb.set(childBounds.left, childBounds.top - this.paddingY, childBounds.getWidth(), height);
            placeInside(child, mb);
            Bounds.recycle();
        }
    }

    /**
     * A copy of the child's size at the origin is aligned in the target by the child's gravity and
     * shifted to the target's position. The child's subtree is then moved by the difference, so
     * descendants keep their relative places.
     */
    private static void placeInside(final Widget child, final Bounds bounds) {
        final Bounds position = Bounds.obtain(child.bounds);
        position.move(-position.left, -position.top);
        bounds.align(position, child.gravity);
        position.offsetBy(bounds);
        child.move(position.left - child.bounds.left, position.top - child.bounds.top);
        Bounds.recycle();
    }

    /**
     * Shrinks the free area to the side beyond the widget, chosen by the first matching gravity
     * bit in the order top, bottom, left, right. A widget with none of these bits leaves the area
     * unchanged.
     */
    private void placeNextTo(final Bounds bounds, final Widget widget) {
        final Bounds br = widget.bounds;
        final int gravity = widget.gravity;
        if ((gravity & 0x10) != 0x0) {
            bounds.top = br.bottom + this.paddingY;
        } else if ((gravity & 0x20) != 0x0) {
            bounds.bottom = br.top - this.paddingY;
        } else if ((gravity & 0x4) != 0x0) {
            bounds.left = br.right + this.paddingX;
        } else if ((gravity & 0x8) != 0x0) {
            bounds.right = br.left - this.paddingX;
        }
    }

    /**
     * Entry point for a root layout. Visibility is refreshed first, so hidden nodes are skipped
     * while measuring. Containers return at once, since measureLinear has already placed their
     * children. Other nodes are aligned in the parent, and their children, measured from the
     * origin, are moved by the node's new top-left.
     */
    public final void layoutIn(final Bounds parentBounds, final BaseScreen screen) {
        this.updateVisibility(screen);
        final Bounds childBounds = Bounds.obtain(parentBounds);
        childBounds.adjust(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
        this.measure(childBounds);
        Bounds.recycle();
        if (this.layoutType == 4) {
            return;
        }
        parentBounds.align(this.bounds, this.gravity);
        this.moveChildren(this.bounds.left, this.bounds.top);
    }

    /**
     * Returns true when any node in the subtree changed visibility. A node is enabled only while
     * it is also visible. Bit 4 from setVisible is separate from these bits, so a node hidden that
     * way stays hidden whatever the screen says.
     */
    public final boolean updateVisibility(final BaseScreen screen) {
        boolean dirtied = false;
        boolean shouldBeVisible = this.isVisible();
        if (this.visibleKey != 0) {
            final boolean was = this.isVisible();
            shouldBeVisible = screen.isActionEnabled(this.visibleKey);
            this.setFlag(1, shouldBeVisible);
            this.setFlag(2, !shouldBeVisible);
            dirtied |= was != this.isVisible();
        }
        if (this.enabledKey != 0) {
            final boolean shouldBeEnabled = screen.isActionEnabled(this.enabledKey) && shouldBeVisible;
            this.setFlag(32, shouldBeEnabled);
        }
        for (int i = 0, count = this.getChildCount(); i < count; ++i) {
            dirtied |= children[i].updateVisibility(screen);
        }
        return dirtied;
    }

    public final Widget findByTag(final int tag) {
        if (this.tag == tag) {
            return this;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            final Widget child;
            if ((child = children[n].findByTag(tag)) != null) {
                return child;
            }
        }
        return null;
    }

    public final Widget findByFlags(final int flags) {
        return this.findByViewIdAndFlags(-1, flags);
    }

    /**
     * -1 acts as a wildcard for either argument; a node matches only when it has every requested
     * flag bit. This node is checked before its children.
     */
    public final Widget findByViewIdAndFlags(final int viewId, final int flags) {
        if ((viewId != -1 && this.viewId != viewId) || (flags != -1 && (this.stateFlags & flags) != flags)) {
            for (int count = this.getChildCount(), n = 0; n < count; ++n) {
                final Widget child;
                if ((child = children[n].findByViewIdAndFlags(viewId, flags)) != null) {
                    return child;
                }
            }
            return null;
        }
        return this;
    }

    public final Widget findByViewId(final int viewId) {
        if (viewId == this.viewId) {
            return this;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            final Widget child;
            if ((child = children[n].findByViewId(viewId)) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Raises the offset by one page, clamped at 0, moving the content down. The page is the
     * viewport height minus the smallest item: 100 − 20 scrolls 80, so one item stays in view.
     * Nothing scrolls when the content already fits, but the dirty flag is still set.
     */
    public final void scrollDown() {
        if (this.isScrollable() && !this.viewport.contains(this.bounds)) {
            final int x = this.scrollPos.x;
            final int y = this.scrollPos.y;
            this.scrollTo(x, y + (this.viewport.getHeight() - this.minChildHeight()));
        }
        this.dirty = true;
    }

    /**
     * The mirror of scrollDown: lowers the offset by one page, clamped at minScroll.
     */
    public final void scrollUp() {
        if (this.isScrollable() && !this.viewport.contains(this.bounds)) {
            this.scrollTo(this.scrollPos.x, this.scrollPos.y - (this.viewport.getHeight() - this.minChildHeight()));
        }
        this.dirty = true;
    }

    /**
     * The viewport is created even for a node with no children, but it is filled only when there
     * are children. It is the free area clipped to this node, minus the arrow bands.
     */
    private void updateScrollRange(final Bounds bounds) {
        if (this.viewport == null) {
            this.viewport = new Bounds();
        }
        if (this.children == null) {
            return;
        }
        this.viewport.setTo(bounds);
        if (this.isScrollable()) {
            this.viewport.clipTo(this.bounds);
            this.viewport.top += Widget.upArrowHeight;
            this.viewport.bottom -= Widget.downArrowHeight;
            final int childCount = this.getChildCount();
            // Items count as equal when each is within 1 px of the first visible one; wrapped text
            // items are measured by one line height.
            boolean equalHeights = true;
            int referenceHeight = -1;
            for (int k = 0; k < childCount; ++k) {
                final Widget child = this.children[k];
                if (child.isHidden()) {
                    continue;
                }
                int itemHeight = child.bounds.getHeight();
                if (child.layoutType == 1) {
                    itemHeight = TextMetrics.getLineHeight(child.font);
                }
                if (referenceHeight < 0) {
                    referenceHeight = itemHeight;
                }
                if (Math.abs(itemHeight - referenceHeight) > 1) {
                    equalHeights = false;
                    break;
                }
            }
            // With equal item heights the viewport is cut to a whole number of items
            if (equalHeights) {
                // The viewport is cut to a whole number of items. With a height of 100, paddingY 4
                // and items 20 high, available is 104 and a span is 24, so 4 items fit, giving 96
                // − 4 = 92. The 8 px left over moves the node down, or half of it with the
                // vertical-centre bit, unless it is top aligned.
                final int available = this.viewport.getHeight() + this.paddingY;
                final int itemSpan;
                final int fitted;
                if ((itemSpan = this.minChildHeight() + this.paddingY) < available
                        && (fitted = available / itemSpan * itemSpan - this.paddingY) <= this.bounds.getHeight()) {
                    int spare = this.viewport.getHeight() - fitted;
                    this.viewport.bottom = this.viewport.top + fitted;
                    if ((this.gravity & 0x10) == 0x0) {
                        if ((this.gravity & 0x2) != 0x0) {
                            spare >>= 1;
                        }
                        this.move(0, spare);
                    }
                }
            }
        }
    }

    public final Bounds getViewport() {
        return this.viewport;
    }

    public final int getGravity() {
        return this.gravity;
    }

    public final void setGravity(final int gravity) {
        this.gravity = gravity;
    }

    private int getType() {
        return this.layoutType;
    }

    public final int getViewId() {
        return this.viewId;
    }

    public final void setTextId(final int textId) {
        this.textId = textId;
        this.slideOffset = 0;
    }

    /**
     * The value goes to the first node on each branch that has content bit 1, and the search does
     * not go below it; other nodes pass it to their children.
     */
    public final void propagateTextId(final int textId) {
        if ((this.contentFlags & 0x1) != 0x0) {
            this.setTextId(textId);
            return;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            children[n].propagateTextId(textId);
        }
    }

    public final int getTextId() {
        return this.textId;
    }

    public final void setResId(final int drawableId) {
        this.resId = drawableId;
        this.slideOffset = 0;
    }

    public final void propagateResId(final int drawableId) {
        if ((this.contentFlags & 0x2) != 0x0) {
            this.setResId(drawableId);
            return;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            this.children[n].propagateResId(drawableId);
        }
    }

    private int getResId() {
        return this.resId;
    }

    public final Bounds getBounds() {
        return this.bounds;
    }

    public final int getChildCount() {
        return (this.children == null) ? 0 : this.children.length;
    }

    public final Widget getChild(final int index) {
        return this.children[index];
    }

    /**
     * Among this node's children, searches backwards from the given one, wrapping past index 0,
     * for a child with both the selectable (8) and enabled (32) bits. From index 1 of four it
     * checks 2 of them: 0, then 3, then 2. It returns the start child when none qualify, and null
     * when this node has no parent.
     */
    public final Widget findPrevious(final Widget from, final int mask, final boolean rollover) {
        if (this.parentId == 0) {
            return null;
        }
        for (int start = from.index, i = start - 1; i != start; --i) {
            if (i < 0) {
                i = this.getChildCount() - 1;
                if (i == start) {
                    break;
                }
            }
            final Widget candidate;
            if (((candidate = this.children[i]).stateFlags & 0x28) == 0x28) {
                return candidate;
            }
        }
        return from;
    }

    /**
     * Same as findPrevious going forwards: from index 1 of four it checks 2, 3 and then 0.
     */
    public final Widget findNext(final Widget from, final int mask, final boolean rollover) {
        if (this.parentId == 0) {
            return null;
        }
        for (int start = from.index, candidateIndex = start + 1; candidateIndex != start; ++candidateIndex) {
            if (candidateIndex >= this.getChildCount()) {
                candidateIndex = 0;
                if (candidateIndex == start) {
                    break;
                }
            }
            final Widget candidate;
            if (((candidate = children[candidateIndex]).stateFlags & 0x28) == 0x28) {
                return candidate;
            }
        }
        return from;
    }

    /**
     * Runs only while nothing is selected, and only for a child still at its recorded index. When
     * unlocked, the child's on-screen position is the bounds shifted by the scroll. With the
     * viewport top at 50, a child top at 120 and scroll −100, the child is at 20, so scrolling to
     * 50 − 120 = −70 brings it to 50. When locked, the unshifted child is centred in the viewport,
     * and scrollTo does not clamp it.
     */
    public final void ensureVisible(final Widget child) {
        if (this.isScrollable() && this.selectedIndex < 0) {
            final int index;
            if ((index = child.index) < this.getChildCount() && this.children[index] == child) {
                final Bounds aggregate = Bounds.obtain(child.bounds);
                if (!this.isScrollLocked()) {
                    aggregate.translate(this.scrollLimit);
                    if (aggregate.top < this.viewport.top) {
                        this.scrollTo(0, this.viewport.top - child.bounds.top);
                    } else if (aggregate.bottom > this.viewport.bottom) {
                        this.scrollTo(0, this.viewport.bottom - child.bounds.bottom);
                    }
                } else {
                    this.scrollTo(0, this.viewport.getCenterY() - aggregate.getCenterY());
                }
                Bounds.recycle();
            }
        }
    }

    /**
     * The visible child with the largest area inside the viewport after scrolling; a tie goes to
     * the earlier child. Returns null if the node does not scroll or has no visible child.
     */
    public final Widget findDominantChild() {
        Widget maxChild = null;
        if (this.isScrollable()) {
            final int childCount = this.getChildCount();
            final Bounds maxBounds = Bounds.obtain();
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < childCount; ++i) {
                final Widget child = children[i];
                if (child.isHidden()) {
                    continue;
                }
                maxBounds.setTo(child.bounds);
                maxBounds.translate(this.scrollLimit);
                maxBounds.clipTo(this.viewport);
                final int area;
                if ((area = maxBounds.getWidth() * maxBounds.getHeight()) > max) {
                    max = area;
                    maxChild = child;
                }
            }
            Bounds.recycle();
        }
        return maxChild;
    }

    /**
     * The first visible widget, this one before its children, whose bounds hold the point and
     * whose state has every bit of flags. Children of a scrolling widget are searched only inside
     * its viewport, with the point shifted by the scroll as draw shifts them.
     */
    public final Widget findAt(final int x, int y, final int flags) {
        if (!this.isVisible()) {
            return null;
        }
        if (this.bounds.contains(x, y) && (this.stateFlags & flags) == flags) {
            return this;
        }
        // Once a node has a viewport, points outside it cannot reach its children.
        if (this.viewport != null) {
            if (!this.viewport.contains(x, y)) {
                return null;
            }
            y -= this.getScrollY() + Widget.upArrowHeight;
        }
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            final Widget child;
            if ((child = children[n].findAt(x, y, flags)) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * A pointer drag scrolls by the distance moved since startDrag, clamped as scrollTo clamps.
     */
    public final void startDrag(final int x, final int y) {
        this.dragStart.set(x, y);
        this.dragScroll.setTo(this.scrollPos);
    }

    /**
     * Only the vertical distance is used. Starting at y 200 with scroll −40, dragging to 170 gives
     * −70 before clamping.
     */
    public final void drag(final int x, final int y) {
        this.scrollTo(this.dragScroll.x, this.dragScroll.y + y - this.dragStart.y);
    }

    public final void endDrag() {
        this.dirty = true;
    }

    public final boolean hasSelection() {
        return this.selectedIndex >= 0;
    }

    /**
     * Only y is clamped, to the range from minScroll to 0, and only when unlocked with a viewport.
     * Content shorter than the viewport gives a positive minScroll, so y ends at 0: a viewport of
     * 100, bounds of 80 and arrows of 20 give 40, and the upper clamp then sets 0.
     */
    private void scrollTo(final int scrollX, final int scrollY) {
        this.scrollLimit.set(scrollX, scrollY);
        if (this.viewport != null && !this.isScrollLocked()) {
            final int minScroll = this.viewport.getHeight() - this.bounds.getHeight() + Widget.upArrowHeight + Widget.downArrowHeight;
            if (this.scrollLimit.y < minScroll) {
                this.scrollLimit.y = minScroll;
            }
            if (this.scrollLimit.y > 0) {
                this.scrollLimit.y = 0;
            }
        }
        this.scrollPos.setTo(this.scrollLimit);
    }

    /**
     * Non-scrollable nodes have no scroll point, so 0 is returned for them.
     */
    public final int getScrollY() {
        return this.isScrollable() ? this.scrollPos.y : 0;
    }

    public final int getParentId() {
        return this.parentId;
    }

    public final void setBorderSize(final int borderSize) {
        this.borderSize = borderSize;
        // Keeps the border bit in step with the size.
        this.setFlag(16, borderSize != 0);
    }

    public final int getBorderSize() {
        return this.borderSize;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final void setOffsetX(final int offsetX) {
        this.offsetX = offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final void setOffsetY(final int offsetY) {
        this.offsetY = offsetY;
    }

    private void setFlag(final int flag, final boolean include) {
        if (include) {
            this.stateFlags |= flag;
        } else {
            this.stateFlags &= ~flag;
        }
    }

    /**
     * Both hidden bits must be clear. A node hidden only by setVisible still takes space in
     * layout, because layout skips only bit 2.
     */
    private boolean isVisible() {
        return (this.stateFlags & 0x6) == 0x0;
    }

    public final void setVisible(final boolean visible) {
        this.setFlag(4, !visible);
    }

    public final void setVisibleKey(final int visibleKey) {
        this.visibleKey = visibleKey;
    }

    private boolean isHidden() {
        return (this.stateFlags & 0x2) != 0x0;
    }

    public final void setSelectable(final boolean selectable) {
        this.setFlag(8, selectable);
    }

    public final boolean isSelectable() {
        return (this.stateFlags & 0x8) != 0x0;
    }

    public final boolean isClipped() {
        return (this.stateFlags & 0x200) != 0x0;
    }

    public final void setEnabledKey(final int enabledKey) {
        this.enabledKey = enabledKey;
    }

    public final boolean isEnabled() {
        return (this.stateFlags & 0x20) != 0x0;
    }

    private boolean isScrollable() {
        return (this.stateFlags & 0x40) != 0x0;
    }

    private boolean isScrollLocked() {
        return (this.stateFlags & 0x100) != 0x0;
    }

    public final void setBordered(boolean hasBorder) {
        this.setFlag(16, hasBorder);
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(final int tag) {
        this.tag = tag;
    }

    public final void setActionId(final int action) {
        this.clickAction = action;
    }

    public final int getClickAction() {
        return this.clickAction;
    }

    public final void setFocusActionId(final int action) {
        this.focusAction = action;
    }

    public final int getFocusAction() {
        return this.focusAction;
    }

    public final void setBlurActionId(final int action) {
        this.blurAction = action;
    }

    public final int getBlurAction() {
        return this.blurAction;
    }

    public final int getPaddingX() {
        return this.paddingX;
    }

    public final int getPaddingY() {
        return this.paddingY;
    }

    /**
     * Smallest visible child height, with wrapped text measured by one line; 0 with no children,
     * and Integer.MAX_VALUE when all children are hidden.
     */
    private int minChildHeight() {
        int min = Integer.MAX_VALUE;
        final int childCount;
        if ((childCount = this.getChildCount()) == 0) {
            min = 0;
        }
        for (int i = 0; i < childCount; ++i) {
            final Widget child = children[i];
            if (child.isHidden()) {
                continue;
            }
            int h = child.bounds.getHeight();
            if (child.layoutType == 1) {
                h = TextMetrics.getLineHeight(child.font);
            }
            if (h >= min) {
                continue;
            }
            min = h;
        }
        return min;
    }

    /**
     * Runs from measureLinear after the parent's bounds are final, for nodes whose layout skipped
     * the anchors.
     */
    private void applyAnchorsIfFixed(final Bounds parentBounds) {
        if ((this.anchorFlags & 0x10) != 0x0) {
            this.applyAnchors(parentBounds);
        }
    }
}
