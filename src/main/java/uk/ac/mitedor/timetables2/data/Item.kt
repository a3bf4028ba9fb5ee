/*
 * Holds one activity record read from JSON by Gson. Times, duration and ids stay as strings, and
 * academics and locations come as nested lists. The duration can arrive under either
 * activityDurationMins or eventDurationMins.
 */
package uk.ac.mitedor.timetables2.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of an item also serializes its Academic and Location lists, so those types
 * must be serializable too.
 */
data class Item(
    val activityDescription: String,
    val activityId: String,
    val activityName: String,
    val activityType: String,
    val allDayActivity: String,
    val academics: List<Academic>,
    val departmentHostKey: String,
    val departmentName: String,
    val endTime: String,
    @SerializedName(value = "activityDurationMins", alternate = ["eventDurationMins"])
    val activityDurationMins: String,
    val locations: List<Location>,
    val moduleDescription: String,
    val moduleId: String,
    val moduleUrl: String,
    val startTime: String,
    val streamId: String,
    val uniqueId: String,
    val isRemote: Boolean,
    val remoteType: String?,
    val remoteText1: String?,
    val auth: String?,
    val remoteUrl: String?,
    val deliveryType: Int
): Serializable
