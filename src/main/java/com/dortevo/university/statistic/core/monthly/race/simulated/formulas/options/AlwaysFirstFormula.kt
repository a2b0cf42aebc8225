/*
 * Returns the larger of the parent score (at least 1) and the user's total raised by 1–10%,
 * rounded up.
 */
package com.dortevo.university.statistic.core.monthly.race.simulated.formulas.options

import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.FormulaParameters
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random

class AlwaysFirstFormula: ActivityBasedPlayerFormula(){
    override fun calculate(params: FormulaParameters): Int {
        val random = Random(params.core.randomizationSeed);

        // E.g. total 100 with multiplier 1.05 gives 105 unless the parent result is higher.
        return ceil(max(
            kotlin.math.max(super.calculate(params).toDouble(),1.0 ),
            (params.core.totalCurrentUserScore)*random.nextDouble(1.01,1.1)))
            .toInt();
    }
}
