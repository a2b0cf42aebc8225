/*
 * Draws client events as a vertical timeline in which each row has a small dot, a line segment and
 * a text with the event's time and type. EventHistoryComposable picks the list to show and lays
 * the rows out in a plain Column or, for the all-events view, in a reverse-layout LazyColumn with
 * a scroll-lock toggle. SingleEventItem measures its text box and feeds that height through a
 * MutableState into LineItem, so a row's line spans the row's text. The row's index and the list's
 * count decide whether the line is hidden, a short end cap or a full segment.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkLightenBlueColor
import de.dortevo.university.mobile.languageapplication.compose.theme.AkPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.AkWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleFaded
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleSmallest
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.AnonymousSignUpEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignInEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.methods.FetchAllMethodsEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchAllSubjectsEvent
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.allevents.AllEventsViewModel
import de.dortevo.university.mobile.languageapplication.ui.util.toStringTime

import kotlinx.coroutines.launch

/**
 * Either model or clientEventList supplies the data, and isAllEvents switches between the lazy,
 * scrollable timeline and a fully composed Column with shorter rows.
 */
@Composable
fun EventHistoryComposable(
    model: AllEventsViewModel? = null,
    clientEventList: List<ClientEvent> = emptyList(),
    isAllEvents: Boolean = false,
) {
    // Only the fallback list is reversed; a list from the model's state is shown in its own order,
    // and a null model or null state falls back to clientEventList.
    val clientEventListFetched = model?.state?.clientEventList ?: clientEventList.reversed()
    Box(modifier = Modifier.fillMaxWidth()) {
        if (isAllEvents) {
            // An empty list in the all-events view shows a centered hint instead of the timeline.
            if (clientEventListFetched.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(id = R.string.teacher_spot_show_no_events),
                        style = FontStyleFaded,
                    )
                }
            } else {
                val listState = rememberLazyListState()
                // Scroll lock starts on, so from the first frame the list follows new events
                // without a tap on the toggle.
                val lockScroll = remember { mutableStateOf(true) }
                val scope = rememberCoroutineScope()
                Box(modifier = Modifier.fillMaxSize()) {
                    // With reverseLayout, index 0 sits at the bottom edge and the highest index is
                    // drawn toward the top.
                    LazyColumn(
                        modifier = Modifier.padding(horizontal = dimensionResource(id = R.dimen.global_spacing_16)),
                        state = listState,
                        reverseLayout = true,
                    ) {
                        // The key is the item's position, so keys are unique for indices 0 to size
                        // - 1.
                        items(count = clientEventListFetched.size,
                            key = { it },
                            itemContent = { index ->
                                if (index == 0) {
                                    // The first and last items each get extra space so the
                                    // timeline does not touch the list's ends.
                                    Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
                                }
                                SingleEventItem(
                                    event = clientEventListFetched[index],
                                    count = clientEventListFetched.size,
                                    index = index,
                                    isAllEvents = true,
                                    isReverseList = true,
                                )
                                if (index == clientEventListFetched.size - 1) {
                                    Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
                                }
                            })
                    }
                    // The Boolean passed by the button is not read; the lambda flips lockScroll
                    // itself, and only on a switch to locked does it animate to the highest index.
                    // coerceAtLeast(0) turns -1 into 0 when the layout reports no items.
                    ScrollLockButton(lockScroll.value) {
                        lockScroll.value = !lockScroll.value
                        if (lockScroll.value) {
                            scope.launch {
                                listState.animateScrollToItem(
                                    index = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                                )
                            }
                        }
                    }
                }
                // Runs on first composition and whenever the size changes, for example from 4 to 5
                // events; while locked it jumps to the highest index without animation, and while
                // unlocked the user's position is kept.
                LaunchedEffect(clientEventListFetched.size) {
                    if (lockScroll.value) {
                        listState.scrollToItem(
                            index = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                        )
                    }
                }
            }
        } else {
            // Every row is composed at once, and the default flags leave the user name and ip out
            // of the text and keep the line's roles unswapped.
            Column(modifier = Modifier.fillMaxWidth()) {
                clientEventListFetched.forEachIndexed { index, clientEvent ->
                    SingleEventItem(
                        event = clientEvent,
                        count = clientEventListFetched.size,
                        index = index,
                    )
                }
            }
        }
    }
}

/**
 * Round toggle that overlays the list, showing the lock state through its background color.
 */
@Composable
private fun ScrollLockButton(
    isLocked: Boolean,
    onCheckedChange: (Boolean) -> Unit = {},
) {
    // Filling the parent lets the BottomEnd alignment pin the button to the list's lower corner,
    // 16-spacing in from both edges.
    Box(modifier = Modifier.fillMaxSize()) {
        // onClick reports the negated state; the container is light blue when locked and white
        // when unlocked, with zero content padding around the icon.
        ElevatedButton(
            onClick = { onCheckedChange(!isLocked) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = dimensionResource(R.dimen.global_spacing_16),
                    bottom = dimensionResource(R.dimen.global_spacing_16)
                ),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isLocked) AkLightenBlueColor else AkWhite,
            ),
            contentPadding = PaddingValues(0.dp),
            content = {
                Icon(
                    modifier = Modifier
                        .size(dimensionResource(R.dimen.global_spacing_18))
                        .aspectRatio(
                            1f,
                            true
                        ),
                    painter = painterResource(id = R.drawable.scroll_history_list),
                    contentDescription = null,
                    tint = colorResource(id = R.color.ak_primary_color)
                )
            },
        )
    }
}

/**
 * One timeline row, made of a dot and line column beside the event text; count and index tell it
 * where it sits so LineItem can cap the line at the ends.
 */
@Composable
internal fun SingleEventItem(
    event: ClientEvent,
    count: Int,
    index: Int,
    isAllEvents: Boolean = false,
    isReverseList: Boolean = false,
) {
    val context = LocalContext.current
    val start = index == 0
    // With count 1, start and end are both true for index 0.
    val end = index == count - 1
    // Holds a height Modifier for the line, 0dp until the text box is first laid out; the write in
    // onGloballyPositioned then recomposes LineItem with the real height.
    var lineHeight = remember { mutableStateOf(Modifier.height(0.dp)) }
    val density = LocalDensity.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier) {
            // The dot is pushed down 10 spacing, plus half_margin in the all-events view, so it
            // lines up with the taller text padding used there.
            RoundShape(
                modifier = Modifier
                    .padding(top = dimensionResource(id = R.dimen.global_spacing_10) + (if (isAllEvents) dimensionResource(id = R.dimen.half_margin) else dimensionResource(id = R.dimen.global_spacing_zero)))
            )
            // In a reversed list the roles swap: with count 3, index 0 gets isLast and index 2
            // gets isFirst.
            if (isReverseList) {
                LineItem(
                    count = count,
                    modifier = lineHeight,
                    isLast = start,
                    isFirst = end,
                    isAllEvents = isAllEvents
                )
            } else {
                LineItem(
                    count = count,
                    modifier = lineHeight,
                    isLast = end,
                    isFirst = start,
                    isAllEvents = isAllEvents
                )
            }
        }
        Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_margin))) //For left padding
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // Converts the measured pixel height to dp with the current density, for
                    // example 60px at density 2 gives 30dp.
                    lineHeight.value = Modifier.height(with(density) { it.size.height.toDp() })
                }
        ) {
            Text(
                text = buildString {
                    append(event.date.toStringTime(true))
                    append(" - ")
                    if (isAllEvents) {
                        // Events without a user are labelled with the anonymous string, and the ip
                        // follows in parentheses.
                        if (event.user != null) {
                            append(event.user.username)
                        } else {
                            append(stringResource(id = R.string.teacher_spot_connected_device_anonymous))
                        }
                        append(" (")
                        append(event.ip)
                        append(") ")
                    }
                    append(getStringFromType(context, event))
                },
                modifier = Modifier
                    .padding(
                        top = if (isAllEvents) dimensionResource(id = R.dimen.default_margin) else dimensionResource(
                            id = R.dimen.half_margin
                        ),
                        bottom = if (isAllEvents) dimensionResource(id = R.dimen.default_margin) else dimensionResource(
                            id = R.dimen.half_margin
                        )
                    )
                    .fillMaxWidth(),
                style = FontStyleSmallest,
            )
        }
    }
}

/**
 * Draws the row's 1dp vertical segment in one of three forms, chosen by count, isLast and isFirst.
 */
@Composable
private fun LineItem(
    count: Int,
    isLast: Boolean,
    modifier: MutableState<Modifier>,
    isFirst: Boolean,
    isAllEvents: Boolean,
) {
    Box(
        modifier = if (count <= 1) {
            Modifier
        } else if (isLast) {
            // The last row's line runs from the row's top down to where the dot begins, since its
            // height equals the dot's top padding. The 2dp start padding and 1dp width put the
            // line in the middle column of the 5dp dot.
            Modifier
                .height(
                    dimensionResource(id = R.dimen.global_spacing_10) +
                            (if (isAllEvents) dimensionResource(id = R.dimen.half_margin) else dimensionResource(
                                id = R.dimen.global_spacing_zero
                            ))
                )
                .padding(start = 2.dp)
                .width(1.dp)
                .background(color = AkPrimaryColor)
        } else {
            // Other rows use the measured text height. The first row's line is pushed down to
            // start at the dot, while middle rows start at 0 to join the row above.
            modifier.value
                .padding(
                    start = 2.dp,
                    top = if (isFirst) {
                        dimensionResource(id = R.dimen.global_spacing_10) +
                                (if (isAllEvents) dimensionResource(id = R.dimen.half_margin) else dimensionResource(
                                    id = R.dimen.global_spacing_zero
                                ))
                    } else {
                        0.dp
                    }
                )
                .width(1.dp)
                .background(color = AkPrimaryColor)
        },
    )
}

/**
 * 5dp circle in the primary color; the caller's modifier comes before size, so its padding is
 * added outside the dot.
 */
@Composable
private fun RoundShape(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(5.dp)
            .background(
                color = colorResource(id = R.color.ak_primary_color),
                shape = CircleShape,
            ),
    )
}

/**
 * Default isAllEvents renders the Column layout, with the passed list shown reversed.
 */
@Preview
@Composable
private fun EventHistoryComposablePreview() {
    EventHistoryComposable(
        clientEventList = listOf(
            FetchAllMethodsEvent("192.168.1.100"),
            FetchAllSubjectsEvent("192.168.1.100"),
            FetchAllMethodsEvent("192.168.1.100"),
            SignInEvent("192.168.1.100", User("", "User 1", "", "", "", "")),
            AnonymousSignUpEvent("192.168.1.100"),
        )
    )
}


/**
 * isAllEvents routes the same sample list through the lazy list, adding the user name or anonymous
 * label and the ip to each row.
 */
@Preview
@Composable
private fun EventHistoryComposablePreviewAllEvents() {
    EventHistoryComposable(
        clientEventList = listOf(
            FetchAllMethodsEvent("192.168.1.100"),
            FetchAllSubjectsEvent("192.168.1.100"),
            FetchAllMethodsEvent("192.168.1.100"),
            SignInEvent("192.168.1.100", User("", "User 1", "", "", "", "")),
            AnonymousSignUpEvent("192.168.1.100"),
        ),
        isAllEvents = true,
    )
}
