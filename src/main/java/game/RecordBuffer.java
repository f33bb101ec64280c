/*
 * A plain mutable holder with no methods: two indices, two string buffers, scalar counters and
 * three parallel nine-slot integer arrays.
 */
package game;

final class RecordBuffer
{
    int start;
    int end;
    StringBuffer nameBuffer = new StringBuffer();
    StringBuffer valueBuffer = new StringBuffer();
    int position;
    int length;
    int mode;
    int kind;
    int lowByte;
    int highByte;
    int count;
    int index;
    int[] fieldIds = new int[9];
    int[] fieldTypes = new int[9];
    int[] fieldValues = new int[9];
}
