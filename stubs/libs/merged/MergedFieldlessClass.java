// Stands in for an R8-merged fieldless library class (kind 2 is emoji2's DefaultEmojiCompatConfigHelper, kind 6 unidentified) whose shared default app.database.SharedValues holds.
package merged;

public class MergedFieldlessClass {
    public MergedFieldlessClass(int kind) {
    }
}
