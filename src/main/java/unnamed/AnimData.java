package unnamed;

/**
 * Animation data shared by all callers. Parts come from resource 41, the frame table from resource
 * 43 and the palette from resource 42. Loaders run a little per call and return true once
 * finished. Animation ids may carry bit 0x4000 as a mirror flag; "&-16385" clears that bit before
 * the id is used as an index.
 */
public final class AnimData {
	private static byte[]         palette;

	/** rows: image index, src x, src y, width, height */
	private static byte[][]       frameData;

	private static int            bank;

	/**
	 * Two banks of 34 slots. The slot index is the position of the image id in KeyTable.keyMap.
	 */
	private static BitmapImage[][]spriteCache=new BitmapImage[2][34];

	private static short          loadStage=0;

	private static int            frameCursor=0;

	private static int            frameLimit=0;
	private static short          partStage=0;
	private static int            partCursor=0;
	private static int            partLimit=0;
	private static short [][]     partIndices;
	private static short [][]     partStarts;
	private static short [][]     partData;
	/**
	 * Bytes in the file after each opcode, indexed by opcode. Stage 1 of loadParts skips exactly
	 * this many bytes to find the next entry.
	 */
	private static int[]          readCounts={ 6, 8,  8, 8, 8, 8, 8, 4, 8,  0, 1, 6 };
	/**
	 * Shorts each opcode takes in partData: the opcode itself plus its fields. For example, opcode
	 * 0 reads 6 bytes into 3 shorts and takes 4 slots. Every walker steps by these sizes, so they
	 * must match the layouts written in loadParts.
	 */
	private static int[]          opcodeSizes={ 4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4 };

	public static final boolean   loadPalette(){
		palette=GameController.loadResource(GameController.assetFiles[42]);
		return true;
	}

	/**
	 * Each palette entry is three bytes (r, g, b), so entry idx starts at idx*3. Does nothing
	 * until loadPalette has run.
	 */
	public static final void      setPaletteColor(int idx){
		if(palette!=null){
			final int two=idx*3;
			GameController.setColor(palette[two]&0xFF,palette[two+1]&0xFF,palette[two+2]&0xFF);
		}
	}

	/**
	 * The first call allocates the table, opens resource 43 and returns false. Each later call
	 * reads up to 20 entries (the limit grows by 19 and is inclusive). It returns true once all
	 * 637 entries are read.
	 */
	public static final boolean   loadFrameTable(){
		if(loadStage==0){
			frameData=new byte[5][637];
			GameController.hasAsset(43);
			loadStage++;
			return false;
		}
		final byte[][] df=AnimData.frameData;
		if((frameLimit+=19)>636){
			frameLimit=636;
		}
		while(AnimData.frameCursor<=AnimData.frameLimit){
			int fc=frameCursor;
			// Every field is stored as a byte, so each value read is cut to 8 bits.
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
			partIndices=new short[312][];
			partStarts=new short[312][];
			partData=new short[312][];
			partStage=1;
			return false;
		}
		if(partStage==1){
			final short[][]idxs=partIndices;
			final short[][]starts=partStarts;
			final short[][]data=partData;
			if((partLimit+=9)>311){
				partLimit=311;
			}
			while(partCursor<=partLimit){
				int int1=partCursor;
				int int3=0;
				int len=GameController.readUnsignedByte();
				for(int t=0;t<len;t++){
					GameController.readShort();
					int part2=GameController.readUnsignedByte();
					for(int s=0;s<part2;s++){
						int currentPart=GameController.readUnsignedByte();
						int byteCount=readCounts[currentPart];
						for(int idx=0;idx<byteCount;idx++){
							GameController.readByte();
						}
						// Counts the shorts this entry will need, so stage 3 can fill an array of
						// exactly this length.
						int3+=opcodeSizes[currentPart];
					}
				}
				idxs[int1]=new short[len];
				starts[int1]=new short[len];
				data[int1]=new short[int3];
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
			partCursor=partLimit=0;
			partStage=3;
			return false;
		}
		if(partStage==3){
			if((partLimit+=9)>311){
				partLimit=311;
			}
			while(partCursor<=partLimit){
				int int1=partCursor;
				int int2=0;
				final short[]data=partData[int1];
				final short[]idxs=partIndices[int1];
				final short[]starts=partStarts[int1];
				int len=GameController.readUnsignedByte();
				for(int t=0;t<len;t++){
					idxs[t]=GameController.readShort();
					// Marks where frame t begins in data. partEnd reads the next frame's start as
					// this frame's end.
					starts[t]=(short)int2;
					int part2=GameController.readUnsignedByte();
					for(int s=0;s<part2;s++){
						int currentPart=GameController.readUnsignedByte();
						// Layouts after the opcode slot. Opcodes 0 and 11: x, y, frame index (the
						// file stores the index first). Opcodes 1-6 and 8: four values. Opcode 7:
						// x, y. Opcode 10: palette index.
						switch(currentPart){
							case 0:
							case 11:
								data[int2+3]=GameController.readShort();
								data[int2+1]=GameController.readShort();
								data[int2+2]=GameController.readShort();
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								data[int2+1]=GameController.readShort();
								data[int2+2]=GameController.readShort();
								data[int2+3]=GameController.readShort();
								data[int2+4]=GameController.readShort();
								break;
							case 7:
								data[int2+1]=GameController.readShort();
								data[int2+2]=GameController.readShort();
								break;
							case 10:
								data[int2+1]=(short)GameController.readByte();
								break;
							default:
								break;
						}
						data[int2]=(short)currentPart;
						int2+=opcodeSizes[currentPart];
					}
				}
				partCursor++;
			}
			if(partLimit!=311){
				return false;
			}
		}
		partIndices=GameController.same(partIndices);
		partStarts=GameController.same(partStarts);
		partData=GameController.same(partData);
		return true;
	}

	/**
	 * Frame i ends where frame i+1 starts. The last frame ends at the end of the part's data.
	 */
	private static final int      partEnd(int part,int i){
		final short[]starts=partStarts[part];
		if(i<starts.length-1){
			return starts[i+1];
		}
		return partData[part].length;
	}

	/**
	 * Loads image id into the given bank unless it is already cached. Returns false when id is not
	 * in keyMap or the load gives null. A null result leaves the slot empty, so the next call
	 * tries again.
	 */
	public static final boolean   cacheSprite(int id,int[]table,int[]color,int bankIdx){
		int index;
		for(index=0;index<34&&id!=KeyTable.keyMap[index];index++){
			;
		}
		if(34==index){
			return false;
		}
		BitmapImage[]specificBank=spriteCache[bankIdx];
		if(specificBank[index]==null){
			BitmapImage img;
			if(table!=null){
				img=GameController.loadRecoloredImage(id,table,color);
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
	 * Finds the slot by searching keyMap backwards. Clearing a filled slot is followed by a wait
	 * for garbage collection so the image memory is freed.
	 */
	public static final boolean   releaseSprite(int id,int bankIdx){
		int index=34;
		while(--index>=0&&id!=KeyTable.keyMap[index]){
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

	public static final void      drawFrame(int anim,int part,int x,int y){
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
		int start=partStarts[anim][part];
		int end=partEnd(anim,part);
		while(start<end){
			short code=data[start];
			if(code==0||code==11){
				final int frameIdx=data[start+3];
				final short x0=(short)tbl[1][frameIdx],y0=(short)tbl[2][frameIdx];
				final short w=(short)tbl[3][frameIdx],h=(short)tbl[4][frameIdx];
				final BitmapImage img=imgs[(short)tbl[0][frameIdx]&65535];
				if(img!=null){
					int x2=x+signum*data[start+1],y2=y+data[start+2];
					// When mirrored, the sprite's right edge sits at the flipped offset, so shift
					// left by the width.
					if(signum<0){
						x2-=w;
					}
					int trans=0;
					// Transform 2 mirrors the image. Opcode 11 is a pre-mirrored sprite, so
					// mirroring the animation cancels it out, and opcode 0 gets mirrored instead.
					if((signum>0&&code==11)||(signum<0&&code==0)){
						trans=2;
					}
					GameController.drawRegion(img,x0,y0,w,h,trans,x2,y2);
				}
			}else{
				// Opcodes 2 and 7 are boxes and attach points; they are data and are not drawn.
				if(code!=2&&code!=7){
					drawOp(x,y,data,start,signum);
				}
			}
			start+=opcodeSizes[code];
		}
	}

	/**
	 * Draws a frame like drawFrame. For each sprite whose frame index matches the first sprite of
	 * a frame in part linked, it also draws the k-th following sprite entry of that frame, aligned
	 * to the match. Returns true if io received the linked frame's offset.
	 */
	public static final boolean   drawFrameLinked(int anim,int part,int x,int y,int linked,int k,int[]io){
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
		boolean b0=false;
		final short[]data=partData[anim];
		final short[]data2;
		int start=partStarts[anim][part];
		int end=partEnd(anim,part);
		if(linked>=0){
			data2=partData[linked];
		}else{
			data2=null;
		}
		while(start<end){
			short code=data[start];
			if(code==0||code==11){
				final int frameIdx=data[start+3];
				final short srcx=(short)tbl[1][frameIdx],srcy=(short)tbl[2][frameIdx];
				final short src0w=(short)tbl[3][frameIdx],src0h=(short)tbl[4][frameIdx];
				int x2=x+signum*data[start+1],y2=y+data[start+2];
				if(signum<0){
					x2-=src0w;
				}
				final BitmapImage img=imgs[(short)tbl[0][frameIdx]&65535];
				if(img!=null){
					int trans=0;
					if((signum>0&&code==11)||(signum<0&&code==0)){
						trans=2;
					}
					GameController.drawRegion(img,srcx,srcy,src0w,src0h,trans,x2,y2);
				}
				if(data2!=null){
					final int linkedNum=getPartCount(linked);
					int n;
					for(n=0;n<linkedNum;n++){
						int linkedIdx=partStarts[linked][n];
						if(frameIdx==(data2[linkedIdx+3]&65535)){
							int linkedEnd=partEnd(linked,n);
							final short srcx2=data2[linkedIdx+1],srcy2=data2[linkedIdx+2];
							int i=0;
							// step forward to the k-th following sprite entry of the linked frame
							do{
								if((linkedIdx+=opcodeSizes[data2[linkedIdx]])<linkedEnd&&data2[linkedIdx]==0){
									i++;
								}
							}while(i<k&&linkedIdx<linkedEnd);
							int j;
							if(io!=null){
								b0=true;
								// Reads the entry opcodeSizes[7] slots before the frame's end. The
								// linked frame must end with an attach point (opcode 7) for io to
								// hold its x, y.
								j=linkedEnd-opcodeSizes[7];
								io[0]=x2+data2[j+1]-srcx2;
								io[1]=y2+data2[j+2]-srcy2;
							}
							if(linkedIdx<linkedEnd){
								int x3=data2[linkedIdx+1]-srcx2;
								int y3=data2[linkedIdx+2]-srcy2;
								final short frameIdx0=data2[linkedIdx+3];
								final short src0x=(short)tbl[1][frameIdx0],src0y=(short)tbl[2][frameIdx0];
								final short src1w=(short)tbl[3][frameIdx0];
								final short src1h=(short)tbl[4][frameIdx0];
								final BitmapImage img2=imgs[(short)tbl[0][frameIdx0]&65535];
								if(img2!=null){
									j=0;
									if((signum>0&&code==11)||(signum<0&&code==0)){
										j=2;
										// When mirrored, flip the linked offset and correct for
										// the width difference, so both sprites share the same
										// right edge.
										x3=-x3-(src1w-src0w);
									}
									GameController.drawRegion(img2,src0x,src0y,src1w,src1h,j,x3+x2,y3+y2);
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
		return b0;
	}

	/**
	 * Draws one non-sprite opcode. 10 sets the color, 3-6 draw a rectangle or arc, 8 draws a line.
	 * Any other opcode draws nothing.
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

	public static final int       getPartCount(int partNum){
		return partIndices[partNum&-16385].length;
	}

	public static final short     getPartValue(int partNum,int i){
		return partIndices[partNum&-16385][i];
	}

	/**
	 * Returns the max-minus-min span over the entries of frame i. Palette entries (opcode 10) are
	 * ignored. An empty frame returns 0.
	 */
	public static final int       getExtentY(int part,int i){
		part&=-16385;
		int min=Integer.MAX_VALUE;
		int max=Integer.MIN_VALUE;
		final short[]data=partData[part];
		int start=partStarts[part][i];
		int end=partEnd(part,i);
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

	public static final int       getExtentX(int part,int i){
		part&=-16385;
		int min=Integer.MAX_VALUE;
		int max=Integer.MIN_VALUE;
		final short[]data=partData[part];
		int start=partStarts[part][i];
		int end=partEnd(part,i);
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

	/**
	 * Counts opcode-7 entries in frame i; these are indexed by ordinal in findAttachPoint.
	 */
	public static final int       countAttachPoints(int part,int i){
		part&=-16385;
		int count=0;
		final short[] data=partData[part];
		int part2=partStarts[part][i];
		int i2=partEnd(part,i);
		while(part2<i2){
			if(data[part2]==7){
				count++;
			}
			part2+=opcodeSizes[data[part2]];
		}
		return count;
	}

	/**
	 * Writes the x, y of the ordinal-th attach point of the frame into io, negating x for mirrored
	 * ids. If there is none, io is set to 0, 0 and the result is false.
	 */
	public static final boolean   findAttachPoint(int[]io,int part,int frame,int ordinal){
		int b=0;
		if((part&0x4000)!=0){
			part&=-16385;
			b=1;
		}
		int integer=0;
		final short[]data=partData[part];
		int i=partStarts[part][frame];
		int i2=partEnd(part,frame);
		while(i<i2){
			if(data[i]==7){
				if(integer==ordinal){
					io[0]=data[i+1];
					io[1]=data[i+2];
					if(b!=0){
						final int[] array=io;
						final int n=0;
						array[n]=-array[n];
					}
					return true;
				}
				integer++;
			}
			i+=opcodeSizes[data[i]];
		}
		io[0]=0;
		io[1]=0;
		return false;
	}

	/**
	 * Looks only in frame 0, whatever frame is passed. Writes the four values of the offset-th
	 * opcode-2 entry into io, or zeros if there is none.
	 */
	public static final boolean   findBox(int[]io,int part,int frame,int offset){
		part&=-16385;
		int integer=0;
		final short[] data=partData[part];
		int i=partStarts[part][0];
		int i2=partEnd(part,0);
		while(i<i2){
			if(data[i]==2){
				if(integer==offset){
					io[0]=data[i+1];
					io[1]=data[i+2];
					io[2]=data[i+3];
					io[3]=data[i+4];
					return true;
				}
				integer++;
			}
			i+=opcodeSizes[data[i]];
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
	 * Values outside 0..1 are ignored and the current bank stays.
	 */
	public static final void      setBank(int n){
		if(n>=0&&n<2){
			bank=n;
		}
	}
}
