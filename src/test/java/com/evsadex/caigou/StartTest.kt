package com.evsadex.caigou

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start and gate: the app starts to its activation screen; empty code or device name give their messages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test fun startsToTheActivationScreen() {
        val a = Ui.start()
        assertTrue(Ui.has("使用前需输入解锁码完成授权激活"))
        Ui.shot(a, "start")
        Ui.click("激活")
        assertTrue(Ui.has("请输入解锁码"))
        Ui.type("解锁码", "ABC-12")
        Ui.type("设备名称", "  ")
        Ui.click("激活")
        assertTrue(Ui.has("请填写设备名称（便于管理员识别）"))
    }
}
