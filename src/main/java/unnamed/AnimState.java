/*
 * Tracks playback of one animation: current frame, time spent in it and flag bits. Time advances
 * it, and drawing goes through AnimData, which must be loaded before frame counts or durations are
 * read.
 */
package unnamed;

public final class AnimState {
	public int  animId=-1;
	int               frame;
	private int       time;
	/**
	 * Bit 2 means playing, 4 looping, 8 reverse; setAnimation always sets bits 1 and 2.
	 */
	private int       flags;

	public AnimState(){
		animId=-1;
		frame=0;
		time=0;
		flags=0;
	}

	public final boolean isAnimating(){
		if((flags&2)!=0){
			return true;
		}
		return false;
	}

	/**
	 * Adds delta to the elapsed time. The current frame's duration comes from getFrameDuration.
	 * Returns true when the frame changed.
	 */
	public final boolean advance(int delta){
		if((flags&2)==0){
			return false;
		}
		time+=delta;
		int value=AnimData.getFrameDuration(animId,frame);
		// Only time strictly over the duration steps, one frame per call: duration 5, time 3,
		// delta 4 gives time 2 on the next frame.
		if(time>value){
			if((flags&8)!=0){
				time-=value;
				if(time<0){
					time=0;
				}
				frame--;
				if(frame<=0){
					if((flags&4)!=0){
						frame = AnimData.getFrameCount(animId)-1;
					}else{
						frame=0;
						flags&=-3;
					}
				}
			}else{
				time-=value;
				if(time<0){
					time=0;
				}
				frame++;
				if(frame>=AnimData.getFrameCount(animId)){
					if((flags&4)!=0){
						frame=0;
					}else{
						frame = AnimData.getFrameCount(animId)-1;
						flags &= -3;
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void setAnimation(int id,int flag){
		// Bit 0x10 of flag forces a restart even for the same id; otherwise the frame is only
		// pulled back into range.
		if(((flag&0x10)!=0?1:0)!=0||animId!=id){
			animId=id;
			if((flags&8)!=0){
				frame=AnimData.getFrameCount(animId)-1;
			}else{
				frame=0;
			}
			time=0;
		}else{
			if(frame>=AnimData.getFrameCount(animId)){
				frame=0;
			}else if(frame<0){
				frame=AnimData.getFrameCount(animId)-1;
			}
		}
		flags=3|(flag&4);
	}

	public final void draw(int x,int y){
		if(animId>=0){
			AnimData.drawFrame(animId,frame,x,y);
		}
	}

	public final boolean getAttachPoint(int[]io,int ordinal){
		return AnimData.findAttachPoint(io,animId,frame,ordinal);
	}

	public final void stop(){
		flags&=-3;
	}

	public final String toString(){
		return "animID: "+animId+", frame="+frame+", time="+time+", animating="+((flags&2)!=0)+", loop="+((flags&4)!=0)+", reverse="+((flags&8)!=0);
	}
}
