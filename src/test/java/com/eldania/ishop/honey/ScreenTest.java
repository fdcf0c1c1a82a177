package com.eldania.ishop.honey;

import org.junit.After;

/** Each job test closes the screens it opened. */
abstract class ScreenTest {
    @After
    public void closeScreens() {
        Steps.closeScreens();
    }
}
