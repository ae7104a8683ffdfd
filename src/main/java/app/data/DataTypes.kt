package app.data

// Names the data layer's request bodies use for their results.
/** A response body as the server sent it; T names what the body holds. */
typealias DataResponse<T> = Any?
typealias OperationResult<T> = Result<T>
typealias CheckInResult = app.model.UserPoints
typealias CreateWithdrawalResult = app.model.WithdrawalRequest
typealias GroupJoinRequestResult = Map<String, String>
typealias RoomDetails = app.model.CreateDmResponse
typealias UserStatus = app.model.UserPoints
typealias PayoutAccount = app.model.PayoutAccount
typealias PointsOrder = app.model.PointsOrder
typealias UserProfile = app.model.UserProfile
