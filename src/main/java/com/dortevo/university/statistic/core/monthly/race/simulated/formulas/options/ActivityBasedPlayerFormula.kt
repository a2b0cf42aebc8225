/*
 * Simulates a rival's score so far from a seeded generator: picks a period total, scatters active
 * days in a random window, splits the total across them and sums shares up to the current day.
 */
package com.dortevo.university.statistic.core.monthly.race.simulated.formulas.options

import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.FormulaParameters
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.Range
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.SimulatedPlayerFormula
import kotlin.random.Random

open class ActivityBasedPlayerFormula: SimulatedPlayerFormula {
    override fun calculate(params: FormulaParameters): Int {
        val core = params.core;
        val random = Random(core.randomizationSeed);
        // This draw always happens, so later draws line up for a seed whichever base applies.
        var maxPointsPossible = calculateRelative40Percentile(SimulatedPlayerFormula.maxScoreCalculatedOnUsers, params.percentageRangeOfMaxScore, random);
        // A previous score above 20 replaces the 200 default as base.
        if (core.previousPeriodUserScore > 20){
            maxPointsPossible = calculateRelative40Percentile(core.previousPeriodUserScore, params.percentageRangeOfMaxScore, random);
        }

        val numberOfActiveDays = random.nextInt(params.activeDaysMin, params.activeDaysMax);
        val nonProductiveDays = core.lengthOfPeriod - numberOfActiveDays;

        var result = 0;
        val freeDaysStart = random.nextInt(0, nonProductiveDays);
        // Forces the window to span at least numberOfActiveDays days.
        val freeDaysEnd = maxOf(random.nextInt(freeDaysStart, core.lengthOfPeriod),freeDaysStart + numberOfActiveDays);
        val activeDays = (0..<numberOfActiveDays)
            .map{random.nextInt(freeDaysStart, freeDaysEnd);}
            .sorted()
        val pointsPerDay =activeDays.map { _ -> random.nextInt(1, maxPointsPossible); }

        // Scales shares to sum to maxPointsPossible, e.g. max 80 and draws summing 160 give factor
        // 0.5.
        val relative40PercentileCorrection = (maxPointsPossible.toFloat()) / pointsPerDay.sum();

        val points = pointsPerDay.map { it*relative40PercentileCorrection; }

        for(i in activeDays.indices){
            // activeDays is sorted, so the first day past currentDayInPeriod ends the sum.
            if(activeDays[i]>core.currentDayInPeriod) break;
            result += points[i].toInt();
        }
        return result;
    }


    private fun calculateRelative40Percentile(maxValue:Int, maxScoreRange: Range, random: Random): Int {
        val relative40Percentile =  maxValue.toFloat() * random.nextDouble(maxScoreRange.min, maxScoreRange.max)
        return relative40Percentile.toInt();
    }
}
