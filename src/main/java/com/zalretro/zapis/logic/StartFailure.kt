/*
 * Failure causes that nextPlanAfter uses to choose the next fallback plan.
 */
package com.zalretro.zapis.logic

/** Почему рекордер не стартовал — задаёт, что пробовать следующим. */
enum class StartFailure {
    AUDIO, PERSISTENT, BIND, OTHER,
}
