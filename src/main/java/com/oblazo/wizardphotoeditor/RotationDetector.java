/*
 * Turns two-finger touch events into a stream of per-move rotation steps. onTouch tracks a primary
 * and a secondary pointer id and their last positions. On each move with both pointers down, it
 * measures how far the line through them turned, calls the listener, then makes the new positions
 * the baseline. getRotation therefore gives the change for that one move, not a running total.
 */
package com.oblazo.wizardphotoeditor;

import android.view.MotionEvent;

public class RotationDetector {
	private float firstX,firstY,secondX,secondY,midX,midY,rotation;
	private boolean justStarted;
	private int primaryPointerId,secondaryPointerId;
	private RotateListener listener;
	//constructor
	public RotationDetector(RotateListener rotateListener) {
		listener=rotateListener;
		primaryPointerId=-1;
		secondaryPointerId=-1;
	}
	// angle change, in degrees, between the old and the new line through both pointers
	private float angleBetween(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4) {
		float a1=(float)Math.atan2(y1-y2,x1-x2);
		float a2=(float)Math.atan2(y3-y4,x3-x4);
		return angleDelta((float)Math.toDegrees(a1),(float)Math.toDegrees(a2));
	}
	private float midpoint(float d1,float d2) {
		return (d1+d2)/2.0f;
	}
	/**
	 * Java's % keeps the sign, so -370 becomes -10 and results stay between -360 and 360 for
	 * angleDelta to fold.
	 */
	float wrapDegrees(float degrees) {
		return degrees % 360.0f;
	}
	/**
	 * Returns old minus new, folded into -180..180; for example, old 170 and new -170 give 340,
	 * returned as -20, the short way round.
	 */
	float angleDelta(float degOld,float degNew) {
		degOld=wrapDegrees(degOld);
		degNew=wrapDegrees(degNew);
		degOld-=degNew;
		if(degOld<-180.0f) return degOld+360.0f;
		if(degOld>180.0f) return degOld-360.0f;
		return degOld;
	}
	/**
	 * Negated so the value is the new angle minus the old.
	 */
	public float getRotation() {
		return -rotation;
	}
	public interface RotateListener {
		public boolean onRotate(RotationDetector rotationDetector);
	}
	public boolean onTouch(MotionEvent event) {
		try {
			switch(event.getActionMasked()) {
			case(MotionEvent.ACTION_DOWN): 	firstX=event.getX();
											firstY=event.getY();
											primaryPointerId=event.getPointerId(0);
											rotation=0;
											justStarted=true;
											break;
			case(MotionEvent.ACTION_POINTER_UP): 	// When the primary pointer lifts, the secondary takes its place.
											if(event.getPointerId(event.getActionIndex())==primaryPointerId) primaryPointerId=secondaryPointerId;
											// Cleared in every case, so moves stop reporting until
											// another pointer goes down.
											secondaryPointerId=-1;
											break;
			case(MotionEvent.ACTION_POINTER_DOWN): 	secondX=event.getX();
										secondY=event.getY();
										midX=midpoint(secondX,firstX);
										midY=midpoint(secondY,firstY);
										secondaryPointerId=event.getPointerId(event.getActionIndex());
										rotation=0;
										justStarted=true;
										break;
			case(MotionEvent.ACTION_UP): 	primaryPointerId=-1;
							break;
			case(MotionEvent.ACTION_MOVE):
								// Moves after ACTION_UP or a pointer lifting are ignored until
								// both ids are set again.
								if(primaryPointerId==-1 || secondaryPointerId==-1) break;
								float newX1=event.getX(event.findPointerIndex(primaryPointerId));
								float newY1=event.getY(event.findPointerIndex(primaryPointerId));
								float newX2=event.getX(event.findPointerIndex(secondaryPointerId));
								float newY2=event.getY(event.findPointerIndex(secondaryPointerId));
								// The first move after a second pointer goes down only sets the
								// baseline and reports zero.
								if(justStarted) {
									rotation=0;
									justStarted=false;
								} else {
									float newRotation=angleBetween(secondX,secondY,firstX,firstY,newX2,newY2,newX1,newY1);
									try {
										rotation=newRotation;
									} catch (Exception e) {
									}
								}
								try {
									if(listener !=null) listener.onRotate(this);
									//secondary or first to primary ( last move point )
									secondX=newX2;
									secondY=newY2;
									firstX=newX1;
									firstY=newY1;
								} catch (Exception e) {
								}
								break;
			} //switch
		} catch(Exception e) {
			
		}
		// Always reports the event as consumed; exceptions during handling are swallowed.
		return true;
	}
}
