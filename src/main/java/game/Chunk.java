/*
 * Plain record of an indexed, typed byte payload, its length and an active flag.
 */
package game;

final class Chunk {
    int index;
    int type;
    int length;
    /** 数据块数据 */
    byte[] payload;

    /** 是否激活 */
    boolean active;
}
