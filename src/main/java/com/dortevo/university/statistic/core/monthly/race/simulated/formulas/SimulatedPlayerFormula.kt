/*
 * Contract for formulas that turn parameters into a simulated score, default base 200.
 */
package com.dortevo.university.statistic.core.monthly.race.simulated.formulas

interface SimulatedPlayerFormula {
    companion object {
        const val maxScoreCalculatedOnUsers = 200;
    }

    fun calculate(param:FormulaParameters):Int
}
