/*
 * Loads animation data from game assets in stages, each driven by repeated calls. It keeps decoded
 * sprite images in two cache banks, and draws or measures single animation frames. loadFrameTable
 * fills a table of source rectangles, and loadParts builds per-animation arrays of short records.
 * Every draw or query walks one frame's records from frameStarts up to partEnd, stepping by
 * opcodeSizes, so both loaders must have returned true first. Sprite records show only once
 * cacheSprite has filled the slot in the bank chosen by setBank, and bit 0x4000 of an animation id
 * marks horizontal mirroring.
 */
package unnamed;

public final class AnimData {
	/**
	 * Three bytes per color index, read as red, green, blue; it stays null until loadPalette runs,
	 * and setPaletteColor does nothing while it is null.
	 */
	private static byte[]         palette;

	/** rows: image index, src x, src y, width, height */
	private static byte[][]       frameData;

	/**
	 * Selects which row of spriteCache drawFrame and drawFrameLinked take images from; it starts
	 * at 0 and only setBank changes it.
	 */
	private static int            bank;

	/**
	 * Two banks of 34 slots. The slot index is the position of the image id in KeyTable.imageIds.
	 */
	private static BitmapImage[][]spriteCache=new BitmapImage[2][34];

	private static short          loadStage=0;

	private static int            frameCursor=0;

	/**
	 * Last entry, inclusive, that the current loadFrameTable call reads; frameCursor carries over
	 * between calls.
	 */
	private static int            frameLimit=0;
	/**
	 * loadParts stages: 0 allocate, 1 measure sizes, 2 restart, 3 fill; partCursor and partLimit
	 * batch animations like frameCursor and frameLimit.
	 */
	private static short          partStage=0;
	private static int            partCursor=0;
	private static int            partLimit=0;
	private static short [][]     frameDurations;
	/**
	 * Per animation and frame, the offset in partData of that frame's first record.
	 */
	private static short [][]     frameStarts;
	/**
	 * Per animation, all frames' records back to back; each is the opcode followed by its values,
	 * and sprite records (0 and 11) hold x, y and a frameData column.
	 */
	private static short [][]     partData;
	private static int[]          readCounts={ 6, 8,  8, 8, 8, 8, 8, 4, 8,  0, 1, 6 };
	/**
	 * Shorts each stored record takes, opcode included: opcode 0 carries 6 bytes, three shorts, so
	 * its record is 1+3=4 long.
	 */
	private static int[]          opcodeSizes={ 4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4 };

	public static final boolean   loadPalette(){
		palette=GameController.loadResource(GameController.assetFiles[42]);
		return true;
	}

	public static final void      setPaletteColor(int idx){
		if(palette!=null){
			// Index 2 reads bytes 6, 7 and 8; an index past the loaded data throws.
			final int base=idx*3;
			GameController.setColor(palette[base]&0xFF,palette[base+1]&0xFF,palette[base+2]&0xFF);
		}
	}

	/**
	 * Must be called until it returns true: the first call only allocates, and each later call
	 * reads one batch.
	 */
	public static final boolean   loadFrameTable(){
		if(loadStage==0){
			frameData=new byte[5][637];
			GameController.hasAsset(43);
			loadStage++;
			return false;
		}
		final byte[][] df=AnimData.frameData;
		// The first reading call covers entries 0 to 19, later calls 19 more each, until entry
		// 636, the last of 637 columns.
		if((frameLimit+=19)>636){
			frameLimit=636;
		}
		while(AnimData.frameCursor<=AnimData.frameLimit){
			int fc=frameCursor;
			df[0][fc]=(byte)GameController.readUnsignedByte();
			df[1][fc]=(byte)GameController.readShort();
			df[2][fc]=(byte)GameController.readShort();
			df[3][fc]=(byte)GameController.readShort();
			df[4][fc]=(byte)GameController.readShort();
			frameCursor++;
		}
		if(frameLimit!=636){
			return false;
		}
		return true;
	}

	// stage 1 only measures the data to size the arrays, stage 3 rereads and fills them
	public static final boolean   loadParts(){
		if(partStage==0){
			GameController.hasAsset(41);
			frameDurations=new short[312][];
			frameStarts=new short[312][];
			partData=new short[312][];
			partStage=1;
			return false;
		}
		if(partStage==1){
			final short[][]idxs=frameDurations;
			final short[][]starts=frameStarts;
			final short[][]data=partData;
			// Animations 0 to 9 on the first call, then 9 more per call up to 311.
			if((partLimit+=9)>311){
				partLimit=311;
			}
			while(partCursor<=partLimit){
				int anim=partCursor;
				int size=0;
				// Stream layout per animation: a frame count byte, then per frame a short, a part
				// count byte and, per part, an opcode byte and readCounts[opcode] bytes.
				int frameCount=GameController.readUnsignedByte();
				for(int frame=0;frame<frameCount;frame++){
					GameController.readShort();
					int partCount=GameController.readUnsignedByte();
					for(int s=0;s<partCount;s++){
						int opcode=GameController.readUnsignedByte();
						int byteCount=readCounts[opcode];
						for(int idx=0;idx<byteCount;idx++){
							GameController.readByte();
						}
						// Stored sizes are summed, not bytes: one frame with an opcode 0 and an
						// opcode 7 part needs 4+3=7 shorts.
						size+=opcodeSizes[opcode];
					}
				}
				idxs[anim]=new short[frameCount];
				starts[anim]=new short[frameCount];
				data[anim]=new short[size];
				partCursor++;
			}
			if(partLimit!=311){
				return false;
			}
			partStage=2;
			return false;
		}
		if(partStage==2){
			GameController.hasAsset(41);
			// The fill pass starts again from animation 0, so the batch counters restart.
			partCursor=partLimit=0;
			partStage=3;
			return false;
		}
		if(partStage==3){
			if((partLimit+=9)>311){
				partLimit=311;
			}
			while(partCursor<=partLimit){
				int anim=partCursor;
				int pos=0;
				final short[]data=partData[anim];
				final short[]idxs=frameDurations[anim];
				final short[]starts=frameStarts[anim];
				int frameCount=GameController.readUnsignedByte();
				for(int frame=0;frame<frameCount;frame++){
					idxs[frame]=GameController.readShort();
					starts[frame]=(short)pos;
					int partCount=GameController.readUnsignedByte();
					for(int s=0;s<partCount;s++){
						int opcode=GameController.readUnsignedByte();
						switch(opcode){
							case 0:
							case 11:
								// The frame column comes first in the stream but goes to pos+3, so
								// x and y sit at pos+1 and pos+2 as in other records.
								data[pos+3]=GameController.readShort();
								data[pos+1]=GameController.readShort();
								data[pos+2]=GameController.readShort();
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								data[pos+1]=GameController.readShort();
								data[pos+2]=GameController.readShort();
								data[pos+3]=GameController.readShort();
								data[pos+4]=GameController.readShort();
								break;
							case 7:
								data[pos+1]=GameController.readShort();
								data[pos+2]=GameController.readShort();
								break;
							case 10:
								data[pos+1]=GameController.readByte();
								break;
							default:
								break;
						}
						// pos advances by the same amounts stage 1 summed, so the records fill the
						// space it sized.
						data[pos]=(short)opcode;
						pos+=opcodeSizes[opcode];
					}
				}
				partCursor++;
			}
			if(partLimit!=311){
				return false;
			}
		}
		frameDurations=GameController.same(frameDurations);
		frameStarts=GameController.same(frameStarts);
		partData=GameController.same(partData);
		return true;
	}

	/**
	 * A frame ends where the next starts, or at the array end for the last: with starts {0, 9, 13}
	 * and length 20, frame 1 ends at 13 and frame 2 at 20.
	 */
	private static final int      partEnd(int anim,int frame){
		final short[]starts=frameStarts[anim];
		if(frame<starts.length-1){
			return starts[frame+1];
		}
		return partData[anim].length;
	}

	/**
	 * Loads image id into the given bank unless it is already cached. Returns false when id is not
	 * in imageIds or the load gives null. A null result leaves the slot empty, so the next call
	 * tries again.
	 */
	public static final boolean   cacheSprite(int id,int[]sourceColors,int[]targetColors,int bankIdx){
		int index;
		// The first of the 34 ids that matches gives the slot index used in either bank.
		for(index=0;index<34&&id!=KeyTable.imageIds[index];index++){
			;
		}
		if(34==index){
			return false;
		}
		BitmapImage[]specificBank=spriteCache[bankIdx];
		// A filled slot is kept, so the colors passed only apply on the first load into it.
		if(specificBank[index]==null){
			BitmapImage img;
			if(sourceColors!=null){
				img=GameController.loadRecoloredImage(id,sourceColors,targetColors);
			}else{
				img=GameController.loadImage(id);
			}
			specificBank[index]=img;
			if(img==null){
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the slot by searching imageIds backwards. Clearing a filled slot is followed by a wait
	 * for garbage collection so the image memory is freed.
	 */
	public static final boolean   releaseSprite(int id,int bankIdx){
		int index=34;
		while(--index>=0&&id!=KeyTable.imageIds[index]){
			;
		}
		if(index<0){
			return false;
		}
		if(spriteCache[bankIdx][index]!=null){
			spriteCache[bankIdx][index]=null;
			GameController.freeMemory();
		}
		return true;
	}

	/**
	 * Draws one frame's records relative to (x, y) with images from the current bank.
	 */
	public static final void      drawFrame(int anim,int frame,int x,int y){
		if(anim<0){
			return;
		}
		int signum=1;
		// bit 0x4000 marks a horizontally mirrored animation
		if((anim&0x4000)!=0){
			anim&=-16385;
			signum=-1;
		}
		final BitmapImage[]imgs=spriteCache[bank];
		final byte[][]tbl=frameData;
		final short[]data=partData[anim];
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		while(start<end){
			short code=data[start];
			if(code==0||code==11){
				final int frameIdx=data[start+3];
				final short x0=tbl[1][frameIdx],y0=tbl[2][frameIdx];
				final short w=tbl[3][frameIdx],h=tbl[4][frameIdx];
				final BitmapImage img=imgs[tbl[0][frameIdx]&65535];
				if(img!=null){
					int x2=x+signum*data[start+1],y2=y+data[start+2];
					// Mirroring negates the offset and subtracts the width: x=100, offset 10,
					// width 16 gives 74 to 90 instead of 110 to 126.
					if(signum<0){
						x2-=w;
					}
					int trans=0;
					// Opcode 11 gets transform 2 and opcode 0 none; mirroring swaps the two.
					if((signum>0&&code==11)||(signum<0&&code==0)){
						trans=2;
					}
					GameController.drawRegion(img,x0,y0,w,h,trans,x2,y2);
				}
			}else{
				// Opcodes 2 and 7 hold the boxes and points read by findBox and findAttachPoint,
				// so nothing is drawn for them.
				if(code!=2&&code!=7){
					drawOp(x,y,data,start,signum);
				}
			}
			start+=opcodeSizes[code];
		}
	}

	/**
	 * Draws a frame like drawFrame. For each sprite whose frame index matches the first sprite of
	 * a frame of linkedAnim, it also draws the k-th following sprite entry of that frame, aligned
	 * to the match. Returns true if io received the linked frame's offset.
	 */
	public static final boolean   drawFrameLinked(int anim,int frame,int x,int y,int linkedAnim,int k,int[]io){
		if(anim<0){
			return false;
		}
		int signum=1;
		if((anim&0x4000)!=0){
			anim&=-16385;
			signum=-1;
		}
		final BitmapImage[]imgs=spriteCache[bank];
		final byte[][]tbl=frameData;
		boolean found=false;
		final short[]data=partData[anim];
		final short[]linkedData;
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		if(linkedAnim>=0){
			linkedData=partData[linkedAnim];
		}else{
			linkedData=null;
		}
		while(start<end){
			short code=data[start];
			if(code==0||code==11){
				final int frameIdx=data[start+3];
				final short srcx=tbl[1][frameIdx],srcy=tbl[2][frameIdx];
				final short w=tbl[3][frameIdx],h=tbl[4][frameIdx];
				int x2=x+signum*data[start+1],y2=y+data[start+2];
				if(signum<0){
					x2-=w;
				}
				final BitmapImage img=imgs[tbl[0][frameIdx]&65535];
				if(img!=null){
					int trans=0;
					if((signum>0&&code==11)||(signum<0&&code==0)){
						trans=2;
					}
					GameController.drawRegion(img,srcx,srcy,w,h,trans,x2,y2);
				}
				if(linkedData!=null){
					final int linkedNum=getFrameCount(linkedAnim);
					int n;
					for(n=0;n<linkedNum;n++){
						int linkedIdx=frameStarts[linkedAnim][n];
						// A linked frame matches when its first record, read as a sprite record,
						// uses the same frame column; that record's x and y become the anchor.
						if(frameIdx==(linkedData[linkedIdx+3]&65535)){
							int linkedEnd=partEnd(linkedAnim,n);
							final short anchorX=linkedData[linkedIdx+1],anchorY=linkedData[linkedIdx+2];
							int i=0;
							// step forward to the k-th following sprite entry of the linked frame
							do{
								// At least one record is stepped over even when k is 0, and only
								// opcode 0 records count toward k.
								if((linkedIdx+=opcodeSizes[linkedData[linkedIdx]])<linkedEnd&&linkedData[linkedIdx]==0){
									i++;
								}
							}while(i<k&&linkedIdx<linkedEnd);
							int j;
							if(io!=null){
								found=true;
								// The linked frame's last three shorts are read as an opcode 7
								// record, moved from the anchor onto x2, y2.
								j=linkedEnd-opcodeSizes[7];
								io[0]=x2+linkedData[j+1]-anchorX;
								io[1]=y2+linkedData[j+2]-anchorY;
							}
							if(linkedIdx<linkedEnd){
								int x3=linkedData[linkedIdx+1]-anchorX;
								int y3=linkedData[linkedIdx+2]-anchorY;
								final short linkedFrameIdx=linkedData[linkedIdx+3];
								final short linkedSrcX=tbl[1][linkedFrameIdx],linkedSrcY=tbl[2][linkedFrameIdx];
								final short linkedW=tbl[3][linkedFrameIdx];
								final short linkedH=tbl[4][linkedFrameIdx];
								final BitmapImage linkedImg=imgs[tbl[0][linkedFrameIdx]&65535];
								if(linkedImg!=null){
									j=0;
									if((signum>0&&code==11)||(signum<0&&code==0)){
										j=2;
										// The offset is mirrored inside the sprite's width: x3=4,
										// w=16, linkedW=10 gives -4-(10-16)=2, so 4 to 14 becomes
										// 2 to 12.
										x3=-x3-(linkedW-w);
									}
									GameController.drawRegion(linkedImg,linkedSrcX,linkedSrcY,linkedW,linkedH,j,x3+x2,y3+y2);
								}
							}
							break;
						}
					}
				}
			}else{
				drawOp(x,y,data,start,signum);
			}
			start+=opcodeSizes[code];
		}
		return found;
	}

	/**
	 * Opcode 10 sets the palette color, 3 to 6 outline or fill a rectangle or ellipse, 8 draws a
	 * line; any other opcode draws nothing.
	 */
	private static void           drawOp(int x,int y,short[]data,int start,int signum){
		switch(data[start]){
			case 10:
				setPaletteColor(data[start+1]);
				return;
			case 3:
			case 4:
			case 5:
			case 6:
				final int w=data[start+3];
				final int h=data[start+4];
				int x1=x+signum*data[start+1];
				int y1=y+data[start+2];
				if(signum<0){
					x1-=w;
				}
				switch(data[start]){
					case 3:
						GameController.drawRect(x1,y1,w,h);
						return;
					case 4:
						GameController.fillRect(x1,y1,w,h);
						return;
					case 5:
						GameController.drawEllipse(x1,y1,w,h);
						return;
					case 6:
						GameController.fillEllipse(x1,y1,w,h);
						return;
					default:
						return;
				}
			case 8:
				GameController.drawLine(x+signum*data[start+1],y+data[start+2],
				x+signum*data[start+3],y+data[start+4]);
				return;
		}
	}

	public static final int       getFrameCount(int anim){
		return frameDurations[anim&-16385].length;
	}

	public static final short     getFrameDuration(int anim,int frame){
		return frameDurations[anim&-16385][frame];
	}

	/**
	 * Extent along x: each record gives a start (data[start+1]) and a size, and the result spans
	 * the lowest start to the highest end. A sprite at -8 of width 16 plus an attach point at 12
	 * spans -8 to 12, giving 20.
	 */
	public static final int       getFrameWidth(int anim,int frame){
		anim&=-16385;
		int min=Integer.MAX_VALUE;
		int max=Integer.MIN_VALUE;
		final short[]data=partData[anim];
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		if(start==end){
			return 0;
		}
		while(start<end){
			int code=data[start];
			if(code!=10){
				int y1;
				switch(data[start]){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					// Attach points and opcode 9 add a point of zero size, which can still widen
					// the result.
					case 9:
					case 11:
						y1=data[start+1];
						break;
					case 8:
						final short y2=data[start+1];
						final short y3=data[start+3];
						y1=(y2<y3?y2:y3);
						break;
					default:
						y1=0;
						break;
				}
				int h;
				switch(data[start]){
					case 0:
					case 11:
						final int z=data[start+3]&65535;
						h=frameData[3][z];
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						h=data[start+3];
						break;
					case 8:
						h=Math.abs(data[start+1]-data[start+3]);
						break;
					case 9:
						h=0;
						break;
					default:
						h=0;
						break;
				}
				int end2=y1+h;
				if(y1<min){
					min=y1;
				}
				if(end2>max){
					max=end2;
				}
			}
			start+=opcodeSizes[code];
		}
		return max-min;
	}

	/**
	 * Same walk as getFrameWidth along y, using data[start+2], frameData row 4 or data[start+4].
	 */
	public static final int       getFrameHeight(int anim,int frame){
		anim&=-16385;
		int min=Integer.MAX_VALUE;
		int max=Integer.MIN_VALUE;
		final short[]data=partData[anim];
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		if(start==end){
			return 0;
		}
		while(start<end){
			int code=data[start];
			if(code!=10){
				int x1;
				switch(data[start]){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 11:
						x1=data[start+2];
						break;
					case 8:
						final short x2=data[start+2];
						final short x3=data[start+4];
						x1=(x2<x3?x2:x3);
						break;
					default:
						x1=0;
						break;
				}
				int w;
				switch(data[start]){
					case 0:
					case 11:
						final int z=data[start+3]&65535;
						w=frameData[4][z];
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						w=data[start+4];
						break;
					case 8:
						w=Math.abs(data[start+2]-data[start+4]);
						break;
					case 9:
						w=0;
						break;
					default:
						w=0;
						break;
				}
				int end2=x1+w;
				if(x1<min){
					min=x1;
				}
				if(end2>max){
					max=end2;
				}
			}
			start+=opcodeSizes[code];
		}
		return max-min;
	}

	public static final int       countAttachPoints(int anim,int frame){
		anim&=-16385;
		int count=0;
		final short[] data=partData[anim];
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		while(start<end){
			if(data[start]==7){
				count++;
			}
			start+=opcodeSizes[data[start]];
		}
		return count;
	}

	/**
	 * Writes the x, y of the ordinal-th (from 0) opcode 7 record into io, with x negated when
	 * mirrored but no width correction; a miss leaves 0, 0 and returns false.
	 */
	public static final boolean   findAttachPoint(int[]io,int anim,int frame,int ordinal){
		int mirrored=0;
		if((anim&0x4000)!=0){
			anim&=-16385;
			mirrored=1;
		}
		int count=0;
		final short[]data=partData[anim];
		int start=frameStarts[anim][frame];
		int end=partEnd(anim,frame);
		while(start<end){
			if(data[start]==7){
				if(count==ordinal){
					io[0]=data[start+1];
					io[1]=data[start+2];
					if(mirrored!=0){
						io[0]=-io[0];
					}
					return true;
				}
				count++;
			}
			start+=opcodeSizes[data[start]];
		}
		io[0]=0;
		io[1]=0;
		return false;
	}

	/**
	 * Writes the four values of the ordinal-th opcode 2 record into io, or zeros and false;
	 * records are always taken from frame 0, and the mirror bit changes nothing.
	 */
	public static final boolean   findBox(int[]io,int anim,int frame,int ordinal){
		anim&=-16385;
		int count=0;
		final short[] data=partData[anim];
		int start=frameStarts[anim][0];
		int end=partEnd(anim,0);
		while(start<end){
			if(data[start]==2){
				if(count==ordinal){
					io[0]=data[start+1];
					io[1]=data[start+2];
					io[2]=data[start+3];
					io[3]=data[start+4];
					return true;
				}
				count++;
			}
			start+=opcodeSizes[data[start]];
		}
		io[0]=0;
		io[1]=0;
		io[2]=0;
		io[3]=0;
		return false;
	}

	public static final void      drawAnimState(AnimState s,int x,int y){
		drawFrame(s.animId,s.frame,x,y);
	}

	/**
	 * Values other than 0 and 1 leave the bank unchanged.
	 */
	public static final void      setBank(int n){
		if(n>=0&&n<2){
			bank=n;
		}
	}
}
