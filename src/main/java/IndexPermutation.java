import java.util.Random;

/**
 * A random order of the indices 0..n-1. next() walks through it and starts over at the end.
 */
public class IndexPermutation {
    private static Random random = new Random();

    private int[] order;
    private int position;

    public IndexPermutation(int n) {
        order = new int[n];

        for (int index = 0; index < n; index++)
            order[index] = index;

        shuffle();
    }

    public void shuffle() {
        for (int index = order.length - 1; index > 0; index--) {
            int other = random.nextInt(index + 1);
            int value = order[index];
            order[index] = order[other];
            order[other] = value;
        }

        position = 0;
    }

    public int next() {
        if (position == order.length)
            position = 0;

        return order[position++];
    }
}
