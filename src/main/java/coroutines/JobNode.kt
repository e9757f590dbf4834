package coroutines

internal abstract class JobNode : CompletionHandlerBase(), DisposableHandle, Incomplete {
    // Back pointer to the job this node belongs to
    lateinit var job: JobSupport

    /**
     * Requires job to be assigned first, because reading an unset lateinit property throws.
     */
    override fun detach() = job.removeNode(this)

    override val isActive: Boolean get() = true
    override val list: NodeList? get() = null
    override fun toString(): String = "${DebugUtils.simpleName(this)}@${DebugUtils.hexAddress(this)}[job@${DebugUtils.hexAddress(job)}]"
}
