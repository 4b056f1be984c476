package com.cyletor.model

/** How a position fix arrived. */
enum class PositionSource {
    /** This device's own location. */
    DEVICE,

    /** Received from a peer over the mesh. */
    MESH,
}
