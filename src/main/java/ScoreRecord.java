/**
 * One stage score to be kept: record() puts it in the score store of GameData and saves that
 * store.
 */
public class ScoreRecord {
    private int store;
    private int stage;
    private int score;

    public ScoreRecord(int store, int stage, int score) {
        this.store = store;
        this.stage = stage;
        this.score = score;
    }

    public void record() {
        GameData.setScore(stage, score);
        GameData.save(store);
    }
}
