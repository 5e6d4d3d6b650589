package ru.rentara.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rentara.camera.TwiApp
import ru.rentara.camera.data.StandardFull

/**
 * Question block item. Submitting posts the answers; on success the returned
 * standard is stored and the tick is bumped, on failure the error is recorded.
 */
@Composable
internal fun LazyItemScope.QuestionsItem(
    full: StandardFull,
    scope: CoroutineScope,
    app: TwiApp,
    id: Int,
    stdState: MutableState<StandardFull?>,
    tickState: MutableIntState,
    errorState: MutableState<String?>,
) {
    // Keyed on scope, app and id, so QuestionsBlock gets the same lambda across recompositions
    // until one of these changes.
    val onSubmit = remember(scope, app, id) {
        { answers: Map<String, String>, message: String ->
            scope.launch {
                runCatching { app.api.answers(id, answers, message) }
                    .onSuccess {
                        stdState.value = it
                        // Runs only on success, after the returned standard is stored.
                        tickState.intValue = tickState.intValue + 1
                    }
                    .onFailure { errorState.value = it.message }
            }
            // Makes the lambda return Unit instead of the launched Job.
            Unit
        }
    }
    QuestionsBlock(full = full, onSubmit = onSubmit)
}
