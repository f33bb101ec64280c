/*
 * Plain record of text, an id, a code, and twenty-entry key and value arrays.
 */
package game;

final class Record
{

    Record()
    {
        values = new int[20];
        keys = new int[20];
    }

    String text;
    int id;
    short code;
    int keys[];
    int values[];
}
