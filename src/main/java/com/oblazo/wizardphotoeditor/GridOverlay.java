package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.fonts.AppStorage;
import app.fonts.JsonStore;
import app.fonts.TextStyle;

import java.io.File;
import java.util.ArrayList;

//*****************************************************************************
//*                        WizardPhotoEditor                                        *
//*                         Draw styled text                                        *
//*****************************************************************************

public class GridOverlay {
MainActivity activity;
Context context;
int canvasWidth;
int canvasHeight;
int minSize;
float largeMargin;
float smallMargin;
//grid positional vars
public float anchorX,offsetY;
/**
 * The context must be a MainActivity with a working bitmap, whose pixels the grid is sized in.
 * Margins are 15% and 10% of the shorter side, so 1080x1920 gives 162 and 108.
 */
public GridOverlay(Context context)
{
this.context=context;
activity=(MainActivity)context;
canvasWidth=activity.workingBitmap.getWidth();
canvasHeight=activity.workingBitmap.getHeight();
minSize=Math.min(canvasWidth,canvasHeight);
largeMargin=(float)minSize*15.0f/100.0f;
smallMargin=(float)minSize*10.0f/100.0f;
anchorX=canvasWidth/2;
offsetY=0;
//init effect settings to active text
activity.superImageView.gridScale=activity.textScale;
activity.superImageView.gridRotation=activity.textRotation;
activity.superImageView.gridX=0;
activity.superImageView.gridY=0;
}
//*****************************************************************************
//*               Manage text alignment, left/right align = smallMargin
//*****************************************************************************
void setAlignment(TextStyle ts,int alignment) {
ts.align=alignment;
if(alignment==805) anchorX=smallMargin; //left
else if(alignment==807) anchorX=canvasWidth-smallMargin; //right
else anchorX=canvasWidth/2 ; //center
activity.superImageView.gridX=0;
activity.superImageView.gridRotation=0;
}; //texteffects setAlignment grid
//*****************************************************************************
//*                     Draw a layer, text color+alpha, pen, shadow
//*****************************************************************************
private void drawLayer(Paint paint,Canvas canvas,Matrix scaleMatrix,TextStyle ts,JsonStore p) {
String msg=activity.text;
int baseAlpha=activity.textTransparency;
float lineSpacing=(float)ts.lineSpacing/100;
Paint measurePaint=new Paint();
measurePaint.setTextSize(largeMargin*activity.superImageView.gridScale);
Rect bounds=new Rect();
// The whole message measured at the grid scale gives one line height. It pushes the first baseline
// down and sets the top of the text box.
measurePaint.getTextBounds(msg,0,msg.length(),bounds);
float worldMatrixXBase=activity.superImageView.gridX+anchorX;
float worldMatrixYBase=activity.superImageView.gridY+offsetY;
worldMatrixYBase+=bounds.height();
float textBoxTL[]=new float[2];
float lineHeight=bounds.height();
//split into lines, wrapping at a separator once past the char limit
String[] lines=msg.split("\n");
//create a array of lines
ArrayList<String> lineList=new ArrayList<String>();
for(int x=0;x<lines.length;x++) {
String msgChunk=lines[x];
// A chunk is cut at the first separator at or past wordWrapChars, keeping the separator, and
// scanning restarts on the rest. Limit 5 turns "hello world again" into "hello", "world", "again".
// A run with no separator is never broken, and 255 or more disables wrapping.
if(ts.wordWrapChars<255) { //char limit
//split msgChunk on word-wrap
for(int c=0;c<msgChunk.length();c++) {
String c1=msgChunk.substring(c,c+1);
if(c1.equals(" ") || c1.equals(",") || c1.equals(".") || c1.equals("-") || c1.equals(";") || c1.equals(":") || c1.equals("/")) { //split break on space or comma...
if(c>=ts.wordWrapChars) {
lineList.add(msgChunk.substring(0,c+1).trim());
msgChunk=msgChunk.substring(c+1);
c=-1;
} //if word chunk
} //if space
} //for each c, split chunk on word-wrap
} //if char-limit
lineList.add(msgChunk);
} //for each line
String[] wrappedLines=new String[lineList.size()];
for(int x=0;x<wrappedLines.length;x++) {
wrappedLines[x]=lineList.get(x);
}
//first pass measures the text box, second pass computes the gradient box and draws the lines
float[] textBoxBR=new float[2];
float boxWidth=0;
float boxHeight=0;
LinearGradient lg=null;
float floatPairs[]=new float[2];
// The reciprocal of the matrix scale converts sizes measured with the scaled paint back into the
// coordinates scaleMatrix maps.
float scale=1.0f/activity.superImageView.getMatrixScale(scaleMatrix);
//rotate around the mapped text origin
float rotationCenter[]={worldMatrixXBase,worldMatrixYBase};
scaleMatrix.mapPoints(rotationCenter);
// The rotation is confined between save and restore so it does not affect later drawing.
canvas.save();
canvas.rotate(activity.superImageView.gridRotation,rotationCenter[0],rotationCenter[1]);
for(int pass=1;pass<=2;pass++) {
if(pass==2) {
//compute text box bounding box top-left, bottom-right
boxWidth=textBoxBR[0]-textBoxTL[0]+1.0f;
boxHeight=textBoxBR[1]-textBoxTL[1];
textBoxTL[0]=worldMatrixXBase;
textBoxTL[1]=worldMatrixYBase;
// drawText anchors x at the alignment point, so the box shifts left by half or all of its width to
// match.
if(paint.getTextAlign()==Paint.Align.CENTER) textBoxTL[0]-=scale*boxWidth/2;
if(paint.getTextAlign()==Paint.Align.RIGHT) textBoxTL[0]-=scale*boxWidth;
textBoxTL[1]-=lineHeight;
scaleMatrix.mapPoints(textBoxTL);
//bottom-right
textBoxBR[0]=worldMatrixXBase+scale*boxWidth;
textBoxBR[1]=worldMatrixYBase+scale*boxHeight;
textBoxBR[1]-=lineHeight;
if(paint.getTextAlign()==Paint.Align.CENTER) textBoxBR[0]-=scale*boxWidth/2;
if(paint.getTextAlign()==Paint.Align.RIGHT) textBoxBR[0]-=scale*boxWidth;
scaleMatrix.mapPoints(textBoxBR);
//compute gradient fill colors on line
if(ts.fillMode.equals("linear_gradient")) {
lg=ts.createGradient(textBoxTL[0],textBoxTL[1],textBoxBR[0],textBoxBR[1]);
}
} //if pass==2
float lineX=worldMatrixXBase;
float lineY=worldMatrixYBase;
for (int linePtr=0; linePtr< wrappedLines.length; linePtr++) {
String lineStr=wrappedLines[linePtr];
if(pass==1) {
//compute text bounds
paint.getTextBounds(lineStr, 0, lineStr.length(), bounds);
//record max width and total height
textBoxBR[0]=Math.max(textBoxBR[0],bounds.width());
// The first line counts lineHeight, and each further line adds font spacing times the lineSpacing
// percent. Three lines at 120 give lineHeight + 2 × 1.2 × spacing.
if(linePtr>0) textBoxBR[1]+=paint.getFontSpacing()*lineSpacing;
else textBoxBR[1]=lineHeight;
}
if(pass==2) {
floatPairs[0]=lineX;
floatPairs[1]=lineY;
scaleMatrix.mapPoints(floatPairs);
int pen=ts.contourMode;
if(pen==0) { //fill only
// Solid text is drawn first, then the gradient on top without a shadow so the shadow is not
// doubled. The shader is cleared so later draws are not gradient-filled.
paint.setStyle(Paint.Style.FILL_AND_STROKE);
paint.setStrokeWidth(p.getFloat("stroke_width")-1);
paint.setColor(ts.textColor);
paint.setShadowLayer(p.getFloat("shadow_radius"),p.getFloat("shadow_dx"),p.getFloat("shadow_dy"),p.getInt("shadow_color"));
// textTransparency counts upward from opaque, so 0 draws at full alpha.
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
if(lg!=null) {
paint.setShadowLayer(0,0,0,0); //no shadow
paint.setShader(lg);
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
paint.setShader(null); //stop gradient-fill
} //if gradient
} else if(pen==1) { //fill and contour
paint.setStyle(Paint.Style.FILL_AND_STROKE);
paint.setStrokeWidth(p.getFloat("stroke_width")-1);
paint.setColor(ts.textColor); //fill always text color
paint.setShadowLayer(p.getFloat("shadow_radius"),p.getFloat("shadow_dx"),p.getFloat("shadow_dy"),p.getInt("shadow_color"));
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
//***draw the gradient filled text here***
if(lg!=null) {
paint.setShadowLayer(0,0,0,0); //no shadow
paint.setShader(lg);
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
paint.setShader(null); //stop gradient-fill
} //if gradient
//draw contour
paint.setStyle(Paint.Style.STROKE);
paint.setStrokeWidth(p.getFloat("stroke_width"));
paint.setColor(ts.contourColor);
paint.setShadowLayer(0,0,0,0);
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
} else if(pen==2) { //contour only
paint.setStyle(Paint.Style.STROKE);
paint.setStrokeWidth(p.getFloat("stroke_width"));
paint.setColor(ts.contourColor);
paint.setShadowLayer(p.getFloat("shadow_radius"),p.getFloat("shadow_dx"),p.getFloat("shadow_dy"),p.getInt("shadow_color"));
paint.setAlpha(255-baseAlpha);
canvas.drawText(lineStr,floatPairs[0],floatPairs[1],paint);
}
} //if pass==2
lineY+=paint.getFontSpacing()*lineSpacing*scale;
} //for each line in array
} //for pass=1-2	
canvas.restore();
}; //draw
//*****************************************************************************
//*                            Draw text 
//*****************************************************************************
void draw(Canvas canvas,Matrix scaleMatrix) {
TextStyle ts=activity.textStyle;
if(scaleMatrix==null) scaleMatrix=new Matrix(); //just for scale
float maxTextHeight=largeMargin * activity.superImageView.getMatrixScale(scaleMatrix)*activity.superImageView.gridScale ;
// A larger contourStrokeWidth means a smaller divisor and a thicker pen. Height 100 at width 10
// gives 1.
float penRatio=(110-ts.contourStrokeWidth);
float contourThickness=maxTextHeight/penRatio;
//create jsonstore out of contour param
JsonStore p=new JsonStore();
p.putDouble("stroke_width",contourThickness);
Paint paint=new Paint(); //letter
try {
// A positive fontId loads a bundled asset, otherwise a file from the font directory. Any failure
// keeps the default typeface.
paint.setTypeface(ts.fontId>0 ? Typeface.createFromAsset(context.getAssets(),ts.getFontPath(ts.fontId)) : Typeface.createFromFile(new File(AppStorage.getFontDir(),ts.fontFilename)));
} catch(Exception e) { //font not found
}
paint.setAntiAlias(true);
paint.setTextSize(maxTextHeight);
if(ts.align==805) paint.setTextAlign(Paint.Align.LEFT);
if(ts.align==806) paint.setTextAlign(Paint.Align.CENTER);
if(ts.align==807) paint.setTextAlign(Paint.Align.RIGHT);
float penSize=ts.shadowGlowSize/100.0f;
// The shadow alpha moves toward 255 by the glow transparency, in integer math. Text 55 with glow
// 100 gives 55 + 78 = 133, so the shadow's alpha byte is 122.
int alpha=activity.textTransparency+(255-activity.textTransparency)*ts.shadowGlowTransparency/255;
if(ts.shadowGlow==801) { //drop shadow
float offsetX=(float)ts.shadowOffsetX/100;
float offsetY=(float)ts.shadowOffsetY/100;
p.putDouble("shadow_radius",penSize*maxTextHeight);
p.putDouble("shadow_dx",offsetX*maxTextHeight);
p.putDouble("shadow_dy",offsetY*maxTextHeight);
p.putInt("shadow_color",0xFF-alpha <<24);
} else if(ts.shadowGlow==802) { //blur
p.putDouble("shadow_radius",penSize*maxTextHeight);
p.putDouble("shadow_dx",(float)0*maxTextHeight);
p.putDouble("shadow_dy",(float)0*maxTextHeight);
p.putInt("shadow_color",0x00FFFFFF | (0xFF-alpha <<24));
} else { //none
// A zero radius makes setShadowLayer clear any shadow.
p.putInt("shadow_radius",0);
p.putInt("shadow_dx",0);
p.putInt("shadow_dy",0);
p.putInt("shadow_color",0);
}
drawLayer(paint,canvas,scaleMatrix,ts,p);
}; //texteffects draw
}; //class
//*****************************************************************************
