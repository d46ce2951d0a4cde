package O

import N.ResourceType

/**
 * Why a resource could not be fetched; cause is the HTTP client's error.
 */
class ApiError(type: ResourceType, cause: Throwable) : Exception("${type.name} could not be fetched", cause)
