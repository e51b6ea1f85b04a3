// Stand-in for Fast Android Networking's Priority (accepted, not used for scheduling).
package com.androidnetworking.common

enum class Priority { LOW, MEDIUM, HIGH, IMMEDIATE }
