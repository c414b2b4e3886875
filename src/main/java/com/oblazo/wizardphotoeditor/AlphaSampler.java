/*
 * Reads the alpha of a bitmap at the coordinates of a w by h grid. The constructor tries to scale
 * the bitmap to exactly w by h so sampleAlpha can read pixels directly. If scaling throws or runs
 * out of memory, it keeps the original bitmap and builds per-column and per-row tables of source
 * index and blend weight, which sampleAlpha uses for bilinear interpolation. With a null bitmap no
 * tables are built, and sampleAlpha returns a fixed middle value.
 */
package com.oblazo.wizardphotoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AlphaSampler {
	Bitmap	bitmap;
	int		width,height;
	boolean	useDirect=false;	//  true when the bitmap has the requested size
	AlphaSampler(int w,int h, Bitmap bmp) {
		bitmap=bmp;
		if(bitmap!=null) {
			try {
				//try to resize
				if(bitmap.getWidth()==w && bitmap.getHeight()==h ) {
					useDirect=true;
				} else {
					bitmap=Bitmap.createBitmap(w*2, h, Bitmap.Config.ARGB_8888);
					bitmap=Bitmap.createScaledBitmap(bmp, w,h, true);
					useDirect=true;; //resize if needed work fine
				}
			} catch(Exception e) {
				// Falling back to the original bitmap means width and height below differ from w
				// and h, so the tables get real fractional weights.
				useDirect=false;
				bitmap=bmp;
			} catch (OutOfMemoryError outOfMemoryError) {
				useDirect=false;
				bitmap=bmp;
			} //out of memory;
			width=bitmap.getWidth();
			height=bitmap.getHeight();
			columnIndex=new int[w+1];
	        // Example: a 150 pixel wide source and w=100 give hInc=1.5, so column 1 maps to source
	        // index 1 with left and right weights 0.5 and 0.5.
	        float hInc=(float)width/w;
	        for(int x=0;x<w;x++) columnIndex[x]=(int)(x*hInc);
	        columnIndex[w]=columnIndex[w-1];
	        rowIndex=new int[h+1];
	        float vInc=(float)height/h;
	        for(int y=0;y<h;y++) rowIndex[y]=(int)(y*vInc);
	        rowIndex[h]=rowIndex[h-1];
	        //calc column weights
	        columnWeightLeft=new float[w+1];
	        columnWeightRight=new float[w+1];
	        for(int x=0;x<=w;x++) {
	        	float x0=(float)x*hInc-columnIndex[x];
	        	columnWeightLeft[x]=1.0f-x0;
	        	columnWeightRight[x]=x0;
	        } //for x
	        //calc pixel row weights
	        rowWeightTop=new float[h+1];
	        rowWeightBottom=new float[h+1];
	        for(int y=0;y<=h;y++) {
	        	float y0=(float)y*vInc-rowIndex[y];
	        	rowWeightTop[y]=1.0f-y0;
	        	rowWeightBottom[y]=y0;
	        } //for y
		} //if bitmap!=null
	} //constructor
	/**
	 * Field initializers run before the constructor body, so these null defaults never overwrite
	 * the tables built above.
	 */
	int[] columnIndex=null;
	int[] rowIndex=null;
	float[] columnWeightLeft=null;
	float[] columnWeightRight=null;
	float[] rowWeightTop=null;
	float[] rowWeightBottom=null;
	//****************************************************************************
	//**            Sample alpha at x,y using weight factors
	//****************************************************************************
	int sampleAlpha(int x,int y) {
        if(bitmap==null) return 127;
        // x and y are grid coordinates; on this path the bitmap is w by h, so they index it
        // unchanged.
        if(useDirect) return Color.alpha(bitmap.getPixel(x, y));
        //use bi-linear sampling x,y
        int x1=columnIndex[x];
        int y1=rowIndex[y];
        int x2=x1+1;
        // Clamp the neighbour to the last column so getPixel stays in bounds at the right edge;
        // the same holds for rows below.
        if(x2>=width) x2=x1;
        int y2=y1+1;
        if(y2>=height) y2=y1;
        //get 2x2 matrix alpha
         int alpha1=Color.alpha(bitmap.getPixel(x1, y1));
         int alpha2=Color.alpha(bitmap.getPixel(x2, y1));
        int alpha3=Color.alpha(bitmap.getPixel(x1, y2));
        int alpha4=Color.alpha(bitmap.getPixel(x2, y2));
         float alpha1_2=alpha1*columnWeightLeft[x] + alpha2*columnWeightRight[x];
         float alpha3_4=alpha3*columnWeightLeft[x] + alpha4* columnWeightRight[x];
       return (int)(alpha1_2*rowWeightTop[y]+alpha3_4 * rowWeightBottom[y]);
	} // sampleAlpha
	} // AlphaSampler
