/*
 * Tells the UI how a camera switch ended: lens changed, old camera kept, recording lost, refused,
 * or nothing to switch.
 */
package com.zalretro.zapis.ui.video

enum class SwitchStatus {
    Switched,        // камера сменена и (если была) запись перепривязана
    SingleCamera,    // тихий no-op: сменить камеру нельзя
    BindFailed,      // не удалось привязать другую камеру; сохранена ПРЕЖНЯЯ
    RecordingLost,   // другая камера привязана, но активная запись завершилась
    NotPersistent,   // отказ: эта запись не переживает перепривязку камеры
}
