package video.pose.app

// Runs the BLE sync pass tagged "start_settled".
internal suspend fun startSettledSync(graph: AppGraph) {
    // The tag and the false argument are fixed; callers cannot vary them.
    graph.bleSync("start_settled", false)
}
