// Stand-in for Fast Android Networking's ConnectionQuality.
package com.androidnetworking.common

enum class ConnectionQuality { POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN }
