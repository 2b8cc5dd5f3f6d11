package com.velvovik.mediation.core

/** Loads one ad for a request and reports it through the request; an ad may be its own loader. */
interface MediationAdLoader

/** A loader whose work runs on the thread that the load runs on. */
interface MediationWorkLoader : MediationAdLoader {
    fun startWork(request: MediationAdRequest)
}

/** A loader whose work runs on the main thread. */
interface MediationUiLoader : MediationAdLoader {
    fun loadOnUi(request: MediationAdRequest)
}
