package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdLoader

/** A loader made before the load, which then runs instead of one from the adapter. */
interface ContentLoader : MediationAdLoader
