import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a test JVM of its own.
 */
public class ExitTest
{
    @Test
    public void menuExitDestroysTheMidlet() throws Exception
    {
        Phone.fresh();
        Phone.key(-6);
        for (int i = 0; i < 4; i++)
        {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != FTK.midlet);
    }
}
