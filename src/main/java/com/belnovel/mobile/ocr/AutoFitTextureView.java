package com.belnovel.mobile.ocr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 * 一个可以适应给定高宽比的TextureView
 */
public class AutoFitTextureView extends TextureView {
    
    /**
     * 日志标签
     */
    private static final String LOG_TAG = "AutoFitTextureView";
    
    /**
     * 控件宽度参数
     */
    private int mRatioWidth = 0;
    
    /**
     * 控件高度参数
     */
    private int mRatioHeight = 0;
    
    /**
     * @param defStyle 表示attr中的某个属性值引用了另一个具体的style
     */
    public AutoFitTextureView(final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public AutoFitTextureView(final Context context) {
        this(context, null);
    }
    
    public AutoFitTextureView(final Context context,
            final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * 设置预览界面宽高比
     * @param width 预览界面宽度
     * @param height 预览界面高度
     */
    public void setAspectRatio(final int width,
            final int height) {
        Log.d(LOG_TAG, "INIT setAspectRatio " + width + "x" + height);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // 设置预览界面宽高参数
        mRatioWidth = width;
        mRatioHeight = height;
        // 请求改变布局
        requestLayout();
    }
    
    /**
     * 调整控件大小
     * @param widthMeasureSpec 宽度限制
     * @param heightMeasureSpec 高度限制
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // 根据宽度限制和模式获取宽度大小
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // 根据高度限制和模式获取高度大小
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // 如果未设置宽高比
        if (0 == mRatioWidth
                || 0 == mRatioHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            // 宽度不足时以宽度为准
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            }
            // 否则以高度为准
            else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }//end if else 宽高比不为0
    }//end onMeasure()
    
}//end class()
