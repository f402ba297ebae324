/*
 * Orders the ways to start recording and picks a fallback after a failure. startPlans walks
 * QualityChoice in declaration order, listing audio then silent variants, each with persistent
 * Surface first. nextPlanAfter searches only past the failed plan in that list.
 */
package com.zalretro.zapis.logic

/** Все комбинации старта в порядке «лучше → безопаснее»: по каждому качеству сначала с аудио
 *  (если нужно), внутри — сначала persistent, потом без него. */
fun startPlans(wantAudio: Boolean): List<StartPlan> {
    // The list holds four plans per quality when wantAudio is true, two otherwise.
    val plans = mutableListOf<StartPlan>()
    for (q in QualityChoice.entries) {
        if (wantAudio) {
            plans.add(StartPlan(q, audio = true, persistent = true))
            plans.add(StartPlan(q, audio = true, persistent = false))
        }
        plans.add(StartPlan(q, audio = false, persistent = true))
        plans.add(StartPlan(q, audio = false, persistent = false))
    }
    return plans
}

/** Следующая (более безопасная) попытка после неудачной [failed]. При AUDIO — без звука в том же
 *  качестве; при PERSISTENT — без persistent с тем же звуком и качеством; прочее — следующий
 *  вариант, кроме persistent с тем же качеством и звуком. null — все исчерпаны. */
fun nextPlanAfter(failed: StartPlan, failure: StartFailure, wantAudio: Boolean): StartPlan? {
    val plans = startPlans(wantAudio)
    val idx = plans.indexOf(failed)
    // A plan missing from the list, such as an audio plan when wantAudio is false, restarts from
    // the first plan.
    if (idx < 0) return plans.firstOrNull()
    plans.drop(idx + 1).forEach { p ->
        val ok = when (failure) {
            // Example: failed (q, audio, persistent) picks (q, silent, persistent) next.
            StartFailure.AUDIO -> !p.audio && p.quality == failed.quality
            StartFailure.PERSISTENT -> !p.persistent && p.audio == failed.audio && p.quality == failed.quality
            // Only the persistent twin is skipped, so failed (q, audio, persistent) moves on to
            // (q, audio, non-persistent).
            StartFailure.BIND, StartFailure.OTHER ->
                !(p.quality == failed.quality && p.persistent && p.audio == failed.audio)
        }
        if (ok) return p
    }
    // Reached when no later plan satisfies the rule for this failure.
    return null
}
