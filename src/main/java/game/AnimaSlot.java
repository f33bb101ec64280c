package game;

/**
 * Holds one file's tables; loaded is false before reading and again after timer runs out.
 */
final class AnimaSlot {
	
	 boolean loaded;
	 int timer;
	 int groupCount;//组数量
	 short[] groupIds;//组编号
	 byte[] groupLens;//长度
	 short[][] groupItems;//指向图块的指针
	 byte[][] groupFlags;//触发值
	 
	 int entryCount;//图块的数量
	 short[] entryIds;//图块编号
	 byte[] entryCounts;//图块内段落
	 byte[][] entryKinds;//类型
	 short[][] entryParts;//指向帧的指针
	 short[][] entryXs;//坐标
	 short[][] entryYs;//坐标
	 
	 int frameCount;//帧的数量
	 short[] frameIds;//帧编号
	 byte[] frameTypes;//类型
	 short[] frameX;
	 short[] frameY;
	 short[] frameW;
	 short[] frameH;
}
