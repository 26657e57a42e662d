/*
 * Phone.start does nothing after the first class, so all classes share one MIDlet. toMenu clears
 * whatever screen an earlier test left.
 */
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests on the running MIDlet: the phone starts once per test class, and each test starts at the
 * main menu.
 */
public abstract class PhoneTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void toMenu() {
        Phone.toMenu();
    }
}
