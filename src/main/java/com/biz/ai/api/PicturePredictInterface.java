/*
 * Image recognition operations: display and table each map one image path to a Picture.
 */
package com.biz.ai.api;

import com.biz.ai.Model.Picture;

/**
 * @description 图像识别
 */
public interface PicturePredictInterface {
    Picture display(String imagePath);

    Picture table(String imagePath);

    void fullPicture(String name,String sign,String dirpath,int count);
}
