package de.dortevo.university.mobile.languageapplication.ui.diploma

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme

/**
 * Each lambda is held as a property of this object, so it is built once and the same instance is
 * reused on every call instead of being rebuilt.
 */
internal object `ComposableSingletons$DiplomaPdfComponentKt` {

    /**
     * The integer key passed to composableLambdaInstance identifies this lambda's group, so each
     * lambda here is given a different key.
     */
    val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        2104969108,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            // The teacherInfo text puts the name and the role on separate lines with a line break.
            TeachersSignature(
                modifier = Modifier.fillMaxWidth(),
                teacherInfo = "Alex Example\nteacher",
            )
        },
    ) as @Composable () -> Unit

    val lambda_2: @Composable () -> Unit = composableLambdaInstance(
        1551339222,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            TeachersSignature(
                modifier = Modifier.fillMaxWidth(),
                teacherInfo = "Alex Example\nteacher",
            )
        },
    ) as @Composable () -> Unit

    val lambda_3: @Composable () -> Unit = composableLambdaInstance(
        -342386954,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            // This wraps the unthemed signature lambda in DortevoTheme so the same content is also
            // shown with theme styling.
            DortevoTheme(`ComposableSingletons$DiplomaPdfComponentKt`.lambda_2)
        },
    ) as @Composable () -> Unit

    val lambda_4: @Composable () -> Unit = composableLambdaInstance(
        -205280206,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            // PartnerInformation.all gives the case with every partner logo.
            PartnerLogos(PartnerInformation.all, Modifier.fillMaxWidth())
        },
    ) as @Composable () -> Unit

    val lambda_5: @Composable () -> Unit = composableLambdaInstance(
        1697517031,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            PartnerLogos(PartnerInformation.all, Modifier.fillMaxWidth())
        },
    ) as @Composable () -> Unit

    val lambda_6: @Composable () -> Unit = composableLambdaInstance(
        490269127,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            DortevoTheme(`ComposableSingletons$DiplomaPdfComponentKt`.lambda_5)
        },
    ) as @Composable () -> Unit

    val lambda_7: @Composable () -> Unit = composableLambdaInstance(
        825760692,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            // This is the single-partner case, with only the Unicef entry.
            PartnerLogos(listOf(PartnerInformation.Unicef()), Modifier.fillMaxWidth())
        },
    ) as @Composable () -> Unit

    val lambda_8: @Composable () -> Unit = composableLambdaInstance(
        -1566409367,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            PartnerLogos(listOf(PartnerInformation.Unicef()), Modifier.fillMaxWidth())
        },
    ) as @Composable () -> Unit

    val lambda_9: @Composable () -> Unit = composableLambdaInstance(
        1521310025,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            DortevoTheme(`ComposableSingletons$DiplomaPdfComponentKt`.lambda_8)
        },
    ) as @Composable () -> Unit

    val lambda_10: @Composable () -> Unit = composableLambdaInstance(
        1856801590,
        false,
        // block that will be invoked every time this composable should recomposed
        @Composable {
            // An empty list checks that PartnerLogos copes with having no partners to show.
            PartnerLogos(emptyList(), Modifier.fillMaxWidth())
        },
    ) as @Composable () -> Unit
}
