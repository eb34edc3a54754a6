// Stand-in for the picasso-transformations library's
// com.picassotransformations.renderscript.RSGaussianBlurTransformation: the same Java blur as
// StackBlurTransformation (no RenderScript here).
package com.picassotransformations.renderscript;

import android.content.Context;

import com.picassotransformations.StackBlurTransformation;

public class RSGaussianBlurTransformation extends StackBlurTransformation {
    public RSGaussianBlurTransformation(Context context, int radius) {
        super(radius);
    }
}
