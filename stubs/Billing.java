/**
 * Stand-in for the phone operator's billing (GameState.keyInput): it never takes a payment, so
 * every purchase answers unpaid.
 */
public class Billing {
    public boolean consume(int id) {
        return false;
    }
}
