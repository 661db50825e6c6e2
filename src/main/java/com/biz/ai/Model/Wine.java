/*
 * Holds one shelf-product detection, as Picture's wineList carries them: a kind value, a score and
 * a box of four fractions.
 */
package com.biz.ai.Model;

import java.util.List;

/**
 * @description 识别结果(货架陈列商品)
 */
public class Wine {
    private Float kind;

    /**
     * Per the tests, detections scoring under 0.5 are left out of display results, and a score of
     * exactly 0.5 is kept.
     */
    private Float score;

    /**
     * 框的四个坐标 x1, y1, x2, y2(占图片的比例)
     */
    private List<Float> position;

    public Float getKind() {
        return kind;
    }

    public void setKind(Float kind) {
        this.kind = kind;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public List<Float> getPosition() {
        return position;
    }

    public void setPosition(List<Float> position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "Wine{kind=" + kind + ", score=" + score + ", position=" + position + "}";
    }
}
