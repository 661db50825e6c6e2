/*
 * One box for Util.label to draw: a kind written as text and two corners given as fractions of the
 * image size.
 */
package com.biz.ai.Model;

/**
 * @description 画在图片上的框
 */
public class DisplayItem {
    private Float kind;

    /**
     * Util.label scales these by the width or height and rounds, so 0.6 on an image 100 pixels
     * wide becomes 60.
     */
    private Float x1;

    private Float y1;

    private Float x2;

    private Float y2;

    public Float getKind() {
        return kind;
    }

    public void setKind(Float kind) {
        this.kind = kind;
    }

    public Float getX1() {
        return x1;
    }

    public void setX1(Float x1) {
        this.x1 = x1;
    }

    public Float getY1() {
        return y1;
    }

    public void setY1(Float y1) {
        this.y1 = y1;
    }

    public Float getX2() {
        return x2;
    }

    public void setX2(Float x2) {
        this.x2 = x2;
    }

    public Float getY2() {
        return y2;
    }

    public void setY2(Float y2) {
        this.y2 = y2;
    }
}
